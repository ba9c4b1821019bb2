import com.bramero.mcc.thirdapi.sendsms.SMEntry;
import com.bramero.mcc.thirdapi.sendsms.SMReceivedBean;
import com.bramero.mcc.thirdapi.sendsms.SMSService;

/**
 * What a caller writes. Run on 002_mcc's classpath it goes through SMEntry; run with "001" on
 * 001_mcc's classpath, SMSService is 001_mcc's.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("001")) {
			long id = SMSService.getInstance().sendSMS("13800000002", "hello from 001_mcc", 1);
			System.out.println("001_mcc id " + id + " status " + SMSService.getInstance().queryStatus(id));
			return;
		}
		SMEntry.init();
		long id = SMEntry.submitShortMessage("example", "13800000001", "hello");
		System.out.println("002_mcc id " + id + " status " + SMSService.getInstance().queryStatus(id));
		SMReceivedBean mo = SMEntry.getAMessage("example");
		System.out.println("received " + (mo == null ? "nothing" : mo.getOrgAddr() + ": " + mo.getSMContent()));
		SMEntry.cleanUp();
	}
}
