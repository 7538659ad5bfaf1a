package com.lantatro.file;

import com.lantatro.keyfile.KeyFile;
import com.lantatro.keyfile.KeyFileManager;
import com.lantatro.util.Log;
import com.lantatro.util.PropertyManager;

import java.io.File;

/**
 * EncFile에 대한 util class
 * 
 */
public class EncFileHelper {
	/** 외부에서 instantiate 하지 못하게 한다 */
    private EncFileHelper() {};
    
    /**
     * 파일 경로와 header key 정보를 가지고 암호화 파일 정보를 획득 한다.
     * @param filePath 암호화 파일 경로 및 파일 이름
     * @param KeyFilePath key 파일 경로 및 파일 이름.
     * @return EncFile
     * @throws EncFileException
     */
    public static EncFile getInstance(String filePath, String KeyFilePath) throws EncFileException {
    	EncFile encFile = null;
        KeyFile keyFile = null;
        
        // A bare file name is taken from the working directory.
        File keyFileDir = new File(KeyFilePath).getAbsoluteFile().getParentFile();

        // Tried in order: no key, the given key file, every .sc file beside it, then no key again.
        try {
            return new EncFile(filePath);
        }catch(Exception e) {
            e.printStackTrace();
        }
         
        // UseHeaderKey defaults to 1, so key files are tried unless it is set to another value.
        if(PropertyManager.getInstance().readInteger("UseHeaderKey", 1) == 1) {
            try {
                keyFile = KeyFileManager.getInstance().getKeyFile(new File(KeyFilePath));
                return new EncFile(filePath, keyFile.getHeaderKey());
            }catch(Exception e) {
            }            
        }
         
        if(PropertyManager.getInstance().readInteger("UseHeaderKey", 1) == 1 &&
           keyFileDir.exists() && 
           keyFileDir.isDirectory()) {
             File[] files = keyFileDir.listFiles();
              
             for(int i = 0; i < files.length; i++) {            
                 // Only regular files ending in ".sc" are tried, and the first one that opens the
                 // file wins.
                 if(files[i].isFile() && files[i].toString().endsWith(".sc")) {
                     try {
                         keyFile = KeyFileManager.getInstance().getKeyFile(files[i]);
                         encFile = new EncFile(filePath, keyFile.getHeaderKey());
                         
                         Log.getInstance().out("EncFileHelper", "Found Key File ( " + keyFile.getFile() + " )");
                         
                         return encFile;
                     } catch(Exception e) {
                         if(encFile != null) encFile.clear();
                          
                         Log.getInstance().out("EncFileHelper", "EncFileHelper.getInstance() - " + e.toString());
                     }
                 }
             } 
        }
         
         // This last attempt lets the EncFileException reach the caller when every key has failed.
         return new EncFile(filePath);
    }
}
