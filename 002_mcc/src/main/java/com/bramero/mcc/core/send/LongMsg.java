/*
 * Breaks a long text into ShortMsg pieces, typed 0 when every character takes one GBK byte and
 * 0x08 otherwise. The first call to getShortMsgs or getShortMsgSize runs splitMessage, which
 * caches the list in shortMsgs and sets isSplit so later calls reuse it. The four-argument
 * splitByLength and the five-argument splitRight form a second scheme that cuts everything as 0x08
 * and numbers the pieces.
 */
package com.bramero.mcc.core.send;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本类用来把超长的短信息断开成多条短信息进行传输.
 */
public class LongMsg {
	private List shortMsgs = null;
	private boolean isSplit = false;
	
	private String msg = null;
	
	private int gbkLength = 0;
	private int byteLength = 0;
	
	public LongMsg(String msg, int gbkLength, int byteLength){
		
		this.msg = msg;
		
		// A value outside its range becomes the upper bound, not the nearest limit: 20 and 71 both
		// give 70, and a byteLength of 161 gives 160.
		if(gbkLength < 30 || gbkLength > 70){
			gbkLength = 70;
		}
		
		if(byteLength < 60 || byteLength > 160){
			byteLength = 160;
		}
		
		this.gbkLength = gbkLength;
		this.byteLength = byteLength;
		
        this.isSplit = false;
	}
	
	public List getShortMsgs() {
		if(!isSplit){
			splitMessage();
		}
		
		return shortMsgs;
	}

	public int getShortMsgSize()  {
		if(!isSplit){
			splitMessage();
		}
		
		return shortMsgs.size();
	}

	/**
	 * If GBK encoding fails, the trace is printed and isSplit stays false, so shortMsgs keeps its
	 * old value and the next getter call splits again.
	 */
	public void splitMessage(){  
		try {			        	
            shortMsgs = splitByLength(msg, gbkLength, byteLength);
            
			isSplit = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * True when the GBK byte count equals the character count, so that each character takes one
     * byte.
     */
    private boolean isASCIIString(String s)throws UnsupportedEncodingException{
        if  (s.length()!=s.getBytes("GBK").length)
            return false;

		return true;
    }
	
    private List splitByLength(String content, int gbkLength, int byteLength) throws UnsupportedEncodingException {
    	int encType = 0;
    	
    	List list = null;
    	
        if (isASCIIString(content)){
            //纯单字节文本
            encType = 0;
           // Once splitting is needed, single-byte pieces are cut 6 short of byteLength: 200
           // characters with byteLength 160 give pieces of 154 and 46.
           if(content.length()>byteLength){
			   list = splitRight(true,content,gbkLength,byteLength-6,encType,0);
            }else{
			   list = splitRight(true,content,gbkLength,byteLength,encType,0);
            }
        }else{
            //包含双字节字符，按UNICODE编码
            encType = 0x08;
          	// Text with a double-byte character is cut 3 short of gbkLength: 150 characters with
          	// gbkLength 70 give 67, 67 and 16.
          	if(content.length()>gbkLength){
			   list = splitRight(true,content,gbkLength-3,byteLength,encType,0);
            }else{
			   list = splitRight(true,content,gbkLength,byteLength,encType,0);
            }
        }
        
        List rList = new ArrayList();
        int iSize = list.size();
        if(iSize==1){
			rList.addAll(list);
        }else if(iSize>1){
			for(int i=0; i<iSize; i++){
				ShortMsg sm = (ShortMsg)list.get(i);
				String s = sm.getMsg();
				
				rList.add(new ShortMsg(s,sm.getEncodType()));
            }
        }
        
        list = null;

        return rList;
    }
    
    
   	/**
   	 * Cuts from the left and recurses on the rest with isFirst false. For type 0 the loop takes
   	 * min(length, byteLength) characters if that reaches gbkLength. Otherwise, and always for
   	 * 0x08, a piece is gbkLength characters. An empty remainder adds nothing, while empty text at
   	 * the top level becomes one empty piece.
   	 */
   	private List splitRight(boolean isFirst, String content, int gbkLength, int byteLength,int encoding,int keep) throws UnsupportedEncodingException{
    	String s = content;
    	
    	List list = new ArrayList();
    	int preL=0,i=0;
    	int L1 = byteLength - preL;
    	int L2 = gbkLength - preL;    	  	
    	
    	int l = byteLength;
    	boolean b = (encoding == 0);
    	
    	if(!b){
    		l = gbkLength;
    	}

    	if(s.length()<=l && isFirst){
    		list.add(new ShortMsg(s, encoding));
    		return list;
    	}else if(s==null || s.equals("")){
    		//空内容不拆分
    	}else if(s.length() > L2){    	
    		//单字节内容时，切分点最多取到字节长度上限
    		for(i=0; i < s.length() && i <  L1 && b; i++){
    		}
    			    		
    		if(i >= L2){
    			list.add(new ShortMsg(s.substring(0,i), encoding));
    			list.addAll(splitRight(false,s.substring(i),gbkLength,byteLength,encoding,keep));
    		}else{
    			list.add(new ShortMsg(s.substring(0,L2), encoding));
    			list.addAll(splitRight(false,s.substring(L2),gbkLength,byteLength,encoding,keep));
    		}
    	}else{
    		list.add(new ShortMsg(s, encoding));
    		return list;
    	}
    	
    	return list;
    }
    
   	/**
   	 * On the first call, text stays whole if it fits gbkLength (as 0x08), or if it is single-byte
   	 * and fits byteLength (as 0). Otherwise it is cut into 0x08 pieces of gbkLength - 5, e.g. 65,
   	 * 65 and 20 from 150 characters.
   	 */
   	private List splitRight(boolean isFirst, String content, int gbkLength, int byteLength,int keep) throws UnsupportedEncodingException{
    	String s = content;
    	
    	List list = new ArrayList();
    	
    	int L2 = gbkLength - 5;
		
    	if(isFirst){
    		if(s.length()<=gbkLength){
	    		list.add(new ShortMsg(s, 0x08));
	    		return list;
    		}else if(s.length()<=byteLength && isASCIIString(content)){
    			list.add(new ShortMsg(s, 0));
    			return list;
    		}
    	}
    	    	    	    	
    	if(s.length() > L2){
    		list.add(new ShortMsg(s.substring(0,L2), 0x08));
    		list.addAll(splitRight(false,s.substring(L2),gbkLength,byteLength,0));
    	}else{
    		list.add(new ShortMsg(s, 0x08));
    		return list;
    	}
    	    	
    	return list;
    }

    private List splitByLength(String content,int gbkLength, int byteLength, int maxlength) throws UnsupportedEncodingException{
    	List list = splitRight(true,content,gbkLength,byteLength,0);
        
        List rList = new ArrayList();
        int iSize = list.size();
        if(iSize==1){
			rList.addAll(list);
        }else if(iSize>1){
			for(int i=0; i<iSize; i++){
				ShortMsg sm = (ShortMsg)list.get(i);
				String s = sm.getMsg();
			    
			    //给每条短信加编号
			    if((i+1) == iSize){
			    	s = "最后一条：" + s;
			    }else{
			    	if(iSize<10){
			    		s = "(第" + (String.valueOf(i+1)) + "条)" + s;
			    	}else if(iSize<100){
			    		s = "(" + (String.valueOf(i+1)) + "条)" + s;
			    	}else{
			    		s = "(" + (String.valueOf(i+1)) + ")" + s;
			    	}
			    }
			    
				rList.add(new ShortMsg(s,sm.getEncodType()));
            }
        }
        
        list = null;
    	
    	return rList;
    }
    
    /**
     * Demo: 71 and 161 are out of range and become 70 and 160; it prints each piece with its
     * length and type.
     */
    public static void main(String[] args){
    	
    	String s1 = "按照集团公司信息系统总体规划，遵循“总体规划、分步实施”的原则，客户服务中心系统是生产经营管理系统的一个外部呈现平台，不仅要完整地实现现代呼叫中心的功能，涵盖所有的客户服务及相关的业务流程，并将呼叫中心与生产经营管理系统、燃气输配管网调度自动化监控系统有机地集成在一起，实现公司客户服务管理的统一门户";
    	    	
    	LongMsg lm = null;
    	List l = null;
    	
    	long tnow = System.currentTimeMillis();
    	
    	for(long i=0; i<1; i++){
	    	lm = new LongMsg(s1, 71, 161);   	
	    	l = lm.getShortMsgs();
    	}
    		
    	System.out.println("Cost Time=" + (System.currentTimeMillis() - tnow));     	    	  
    	
    	try{
	    	for(int i=0; i<l.size(); i++){
	    		String s = ((ShortMsg)l.get(i)).getMsg();
	    		int en = ((ShortMsg)l.get(i)).getEncodType();
	    		System.out.println(s + "  " + s.length() + "  " + en);
	    	}
    	}catch(Exception e){
    		
    	}    	
    }
}
