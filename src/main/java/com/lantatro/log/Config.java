package com.lantatro.log;

import com.lantatro.cipher.CipherFiles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Config.
 */
public class Config {

    private static Config instance = null;

    private Properties properties = null;
    private String propertyFile = null;

    /**
     * 싱글턴 인스턴스를 보관한다.
     */
    private static class InstanceHolder {
    	public static Config instance = new Config();
    }

    /**
     * 생성자이다.
     */
    private Config() {
        reset();
    }

    /**
     * 인스턴스를 반환한다.
     *
     * @return Config 인스턴스를 반환한다.
     */
    public static Config getInstance() {
        return InstanceHolder.instance;
    }

	/**
     * Properties를 초기화한다.
     *
     */
    public void reset() {
        properties = new Properties();
    }

    /**
     * 속성 파일을 불러온다.
     *
     * @param propertyFile 속성 파일명.
     */
    public void load(String propertyFile) throws Exception {
        this.propertyFile = propertyFile;

        loadPropertyFile();
    }

    /**
     * 속성파일을 로드한다.
     * 앞 10바이트의 식별자에 따라 복호화하여 읽거나 평문으로 읽는다.
     */
    private void loadPropertyFile() throws Exception {
    	FileInputStream fis = new FileInputStream(propertyFile);
    	byte[] _disc = new byte[10];
    	
        try {
        	if (fis.read(_disc) != -1) {
            	String disc = new String(_disc);
            	if("".equals(disc)) {
                	com.lantatro.cipher.Cipher cipher = com.lantatro.cipher.Cipher.getInstance("AES");
            		byte[] decryptBuf = CipherFiles.decryptFile(cipher, new File(propertyFile), 10);
            		properties.load(new ByteArrayInputStream(decryptBuf));
            	} else if("".equals(disc)) {
                	com.lantatro.cipher.Cipher cipher = com.lantatro.cipher.Cipher.getInstance("");
            		byte[] decryptBuf = CipherFiles.decryptFile(cipher, new File(propertyFile), 10);
            		properties.load(new ByteArrayInputStream(decryptBuf));
            	} else {
            		fis.close();
                	fis = new FileInputStream(propertyFile);
                	properties.load(fis);
            	}
        	}
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                    fis = null;
                }
            } catch (Exception e) {
                // never exception!!!
            }
        }
    }
 
    /**
     * 속성 내용을 불러온다.
     *
     * @param propertyName 속성 이름.
     * @param defaultValue 기본 값 설정.
     * @return String 속성 내용.
     */
    public String getProperty(String propertyName, String defaultValue) {
        String property = properties.getProperty(propertyName, defaultValue);
        return property;
    }

    /**
     * 속성 정수형을 불러온다.
     *
     * @param propertyName 속성 이름.
     * @param defaultValue 기본 값.
     * @return int 속성 정수형.
     */
    public int getIntProperty(String propertyName, int defaultValue) {
        String property = properties.getProperty(propertyName);
        if (property == null) {
            return defaultValue;
        }
        else {
            return Integer.parseInt(property);
        }
    }
}
// ## Config Class end ##
