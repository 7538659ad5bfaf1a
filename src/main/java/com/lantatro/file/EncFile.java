package com.lantatro.file;

import com.lantatro.util.Log;
import com.lantatro.util.PropertyManager;
import com.lantatro.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 암호화 파일에 대한 정보를 관리하는 class
 */
public class EncFile extends EncFileHeader {
	/** 암호화 파일 file instance */
    private File file;
    /** 암호화 파일이 존재 유무에 대한 flag */ 
    private boolean encrypted;
    
    /**
     * 파일 이름을 가지고 암호화 파일 인지 검사 한다. header 부터 parsing 한다.
     * @param fileName 암호화 파일 경로 및 파일 이름.
     * @throws EncFileException
     */
    public EncFile(String fileName) throws EncFileException {
        // null can only match the byte[] overload, so this delegates to the header-key constructor
        // with a null key.
        this(fileName, null);
    }
    
    /**
     * 파일 이름을 가지고 public key cipher 이름을 가지고 암호화 파일을 검사 한다. header 부터 parsing 한다.
     * @param fileName 암호화 파일 경로 및 파일 이름. String. not null
     * @param type public key cipher 이름을 가지고 비교하기 위한 정보. Integer. not null
     * @throws EncFileException
     */    
    public EncFile(String fileName, int type) throws EncFileException {
        file = new File(fileName);
        encrypted = false;

        // This path does not run parseHeader's existence and encrypted-file checks.
        getHeaderFromFile(file, type);
    }
    
    /**
     * 파일 이름과 header key를 가지고 암호화 파일 여부를 검사 한다. header부터 parsing 한다.
     * @param fileName 암호화 파일 경로 및 파일 이름. String. not null
     * @param headerKey Header 정보를 parsing 하기 위해 필요한 key. byte[]. not null
     * @throws EncFileException
     */        
    public EncFile(String fileName, byte[] headerKey) throws EncFileException{ 
        file = new File(fileName);
        encrypted = false;

        parseHeader(headerKey);
    }
    
    /**
     * file stays null here, so getFileName returns "".
     */
    public EncFile(InputStream is, byte[] identifier) throws EncFileException {
    	parseFromInputStream(is, null, identifier);
    }

    /**
     * 파일에서 암호화 파일 정보를 읽어드린다.
     * @return boolean
     */
    public boolean isEncrypted() {    
        // Only a true result is cached; a false result rereads the file on each call.
        if(encrypted) return true;
        
        return isEncryptedFile();
    }
    
    /**
     * 파일을 읽어드려 Header 부터 parsing 한다.
     * @param headerKey 암호화 파일 내부 정보를 가지고 있는 key.
     * @throws EncFileException
     */
    public void parseHeader(byte headerKey[]) throws EncFileException {
        // Existence is checked first: a missing file gives -31, an existing file without the
        // encrypted header gives -36.
        if(false == file.exists()) throw new EncFileException(-31);
        if(false == isEncrypted()) throw new EncFileException(-36);
        
        parseFromFile(file, headerKey);
    }
    
    /**
     * 암호화 파일 이름을 return.
     * @return String
     */
    public String getFileName() {
        return file == null? "" : file.getName();
    }
    
    /**
     * authInfo 정보로 암호화된 파일을 볼 수 있는 권한이 있는지 확인.
     * @param authInfo byte[48] 이상. not null
     * @throws EncFileException
     */
    public void checkAuthInfo(byte[] authInfo) throws EncFileException {
    	byte[] authHash = getData(5101);
    	if(authInfo == null || authHash == null) {
    		// 2010 - AuthInfo가 없습니다.
    		Log.getInstance().out("ERROR", "checkAuthInfo FAIL - authInfo == null || authHash == null");
    		throw new EncFileException(2010);
    	}
    	
    	// 48 bytes are needed because bytes 20 and 25 are read below after the first 20 are
    	// compared.
    	if(authInfo.length < 48 || authHash.length < 20) {
    		// 2010 - AuthInfo 길이가 부족합니다.
    		Log.getInstance().out("ERROR", "checkAuthInfo FAIL - authInfo.length("+authInfo.length+") < 48 || authHash.length("+authHash.length+") < 20");
    		throw new EncFileException(2010);
    	}
    	
    	if(isCompareAuthHash(authInfo)) {
    		// property에 설정된 허용 권한과 authInfo의 권한을 비교한다.
    		String decAllowAuth = PropertyManager.getInstance().readString("DecryptAllowAuth", "00000000");
    		// Valid only if the value is exactly 8 characters of '0' and '1', e.g. "10000000".
    		// Anything else, such as "1000000" or "20000000", is replaced by all '0'.
    		if(decAllowAuth.replace('0', '1').compareTo("11111111") != 0) {
        		Log.getInstance().out("ERROR", "Invalid property DecryptAllowAuth : "+decAllowAuth);
        		decAllowAuth = "00000000";
    		}
    		byte[] decAllowAuthBytes = decAllowAuth.getBytes();
    		
    		// 6001, 6003:사용자 알림 - 암호화 파일을 열 수 있는 권한이 부족한 경우
    		if(decAllowAuthBytes[0] != '0' && decAllowAuthBytes[0] != authInfo[20]) {
    			Log.getInstance().out("ERROR", "checkAuthInfo FAIL - NOT_ALLOW_READ_AUTH: "+authInfo[20]);
    			throw new EncFileException(6001);
    		}
    		if(decAllowAuthBytes[1] != '0' && decAllowAuthBytes[1] != authInfo[25]) {
    			Log.getInstance().out("ERROR", "checkAuthInfo FAIL - NOT_ALLOW_EDIT_AUTH: "+authInfo[25]);
    			throw new EncFileException(6003);
    		}

    		// Only key type 2 is checked against the ExceptDecryptGradeID list.
    		switch (getKeyType()) {
    		case 2:
    			String exceptID = PropertyManager.getInstance().readString("ExceptDecryptGradeID", "");
    			if(exceptID.length() > 0) {
    				// Whitespace is removed and the list is wrapped in ';', e.g. " A; B" becomes
    				// ";A;B;". The ";id;" search then matches whole ids only.
    				exceptID = (";"+exceptID+";").replaceAll("\\p{Space}", "");
    				for (int idx=0; idx<getInfoListCount(1040); idx++) {
    					String type = getInfo(idx, "DAC_TYPE", 1040);
    					// Only entries whose DAC_TYPE is 2 or 7 are compared.
    					if("2".equals(type) || "7".equals(type)) {
    						String id = getInfo(idx, "DAC_TYPE_ID", 1040);
    						if(exceptID.indexOf(";"+id+";") != -1) {
    							// 6000:권한 없음
    							Log.getInstance().out("INFO", "checkAuthInfo FAIL - id : "+id);
    							throw new EncFileException(6000);
    						}
    					}
    				}
    			}
				break;
			}
    	} else {
    		// 2010. AuthInfo가 일치하지 않습니다.
    		throw new EncFileException(2010);
    	}
    }
    
    /**
     * 암호화 파일인지 알아본다.
     * @return boolean
     */
    private boolean isEncryptedFile() {
        encrypted = false;
        FileInputStream fis = null;
        
        try {
            fis = new FileInputStream(file);
            
            byte head[] = new byte[10];
            
            // A single read shorter than 10 bytes, including any file under 10 bytes, counts as
            // not encrypted.
            int read = fis.read(head, 0, head.length);
            
            if(read == 10){
                String headString = new String(head, 0, 10);
                
                if(Util.getInstance().isEncHeadString(headString)){            
                   encrypted = true;
                }
            }
            
            fis.close();
        } catch(Exception e) {
            e.printStackTrace();
            
            // encrypted was reset above, so any error reports the file as not encrypted.
            return encrypted;
        } finally {
            try { if(fis != null) fis.close(); } catch(Exception e) {}
        }
        
        return encrypted;
    }
    
    private boolean isCompareAuthHash(byte[] authInfo) {
    	byte[] authHash = getData(5101);
    	
    	// Short or missing input gives false instead of an exception.
    	if(authInfo == null || authInfo.length < 20 || authHash == null || authHash.length < 20) return false;
    	Log.getInstance().out("ENCFILE", "authInfo : "+authInfo.length+" bytes");
    	Log.getInstance().out("ENCFILE", "authHash : "+authHash.length+" bytes");
    	
    	// Only the first 20 bytes are compared; any further bytes of either array are ignored.
    	for (int i=0; i<20; i++) {
    		if (authInfo[i] != authHash[i])
    			return false;
    	}
    	return true;
    }
}
