/*
 * Runs a startup self-check of key files. It writes a small sample text file, encrypts and
 * decrypts it with the MAC, DAC and Grade keys in that order, and compares the decrypted bytes
 * with the original. The int overload chains three calls to the string overload and stops at the
 * first nonzero result. The DAC call stores its key file name and ID in fields that the Grade call
 * then uses, so DAC must run before Grade on the same instance. Results are 0 for a pass, -61 for
 * a mismatch or general error, or a library or KeyFileException code.
 */
package com.lantatro.sckm;

import SCSL.SLDsFile;

import com.lantatro.keyfile.KeyFile;
import com.lantatro.keyfile.KeyFileException;
import com.lantatro.keyfile.KeyFileManager;
import com.lantatro.util.Log;
import com.lantatro.util.PropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class SCKMSelfCheck {
	
	/**
	 * The Grade check reads these as its DAC key file and ID. Each DAC check overwrites them, so
	 * these defaults are used only until a DAC check on this instance gets past the existence
	 * test.
	 */
	private String dacKeyFile = "keyDAC_SVR.sc";
	private String dacKeyID = "SECURITYDOMAIN";
	
	SCKMEnvManager sckmEnvManager = SCKMEnvManager.getInstance();
	Log sckmLog = Log.getInstance();
	PropertyManager pManager = PropertyManager.getInstance();
	
	/**
	 * Returns 0 when every check passes or is bypassed. Key file names come from the properties
	 * MACKeyFilename, DACKeyFilename and GradeKeyFilename with the index appended; for index 1 the
	 * MAC default is keyMAC_SVR1.sc.
	 */
	public int keyFileCheck(int dsSeverIdx) {
		int result = 0;
		sckmLog.out("keyFileCheck Start");
	
		try {
    		//Key가 존재하는 폴더
    		File keyPath = new File(pManager.readString("KeyPath", "./"));
			// A trailing slash is added so that a key file name can be appended directly.
			String keyFilePath = keyPath.getCanonicalPath() + "/";
			//SCKM을 실행하는 Lucretia Sample Root 폴더
			String rootPath = "./";
			File sampleFile = new File(rootPath + "temp/sample.txt");
			sckmLog.out(" sampleFile Path : " + sampleFile.getCanonicalPath());
			// The temp folder holds the sample and every encrypted and decrypted output, so it
			// must exist before anything is written.
			if(!sampleFile.getParentFile().exists()){
	        	sampleFile.getParentFile().mkdirs(); //없다면 폴더를 생성한다.
	    	}
			//Create Sample File
			createSampleFile(sampleFile);
			
			//MAC - Encrypt
			result = keyFileCheck("MAC", keyFilePath, rootPath, pManager.readString("MACKeyFilename" + dsSeverIdx, "keyMAC_SVR"+dsSeverIdx) + ".sc");
			//DAC - Encrypt
			if(result == 0){
				// Runs only if the MAC check returned 0; the Grade check below follows the same
				// rule.
				result = keyFileCheck("DAC", keyFilePath, rootPath, pManager.readString("DACKeyFilename" + dsSeverIdx, "keyDAC_SVR"+dsSeverIdx) + ".sc");
			}
			//Grading - Encrypt
			if(result == 0){
				result = keyFileCheck("Grade", keyFilePath, rootPath, pManager.readString("GradeKeyFilename" + dsSeverIdx, "keyGrade_SVR"+dsSeverIdx) + ".sc");
			}
			// The sample is deleted only on this normal path; after an exception it stays in
			// place.
			if(sampleFile.exists()){
				sampleFile.delete();
			}
		}catch (KeyFileException ke){
			sckmLog.out(ke);
			ke.printStackTrace();
			// KeyFileException codes are returned unchanged; any other exception becomes -61.
			return ke.getExceptionNo();
		}catch (Exception e){
			sckmLog.out(e);
			e.printStackTrace();
			return -61;
		}
		sckmLog.out("keyFileCheck result : " + result);
		return result;
	}	
	
	/**
	 * Returns 0 without checking anything when either the key file or lantatro.properties is
	 * missing.
	 */
	public int keyFileCheck(String encType, String keyFilePath, String rootPath, String keyFileName) throws Exception {
		int retVal = 0;
		
		File checkKeyFile = new File(keyFilePath + keyFileName);   
		File linkerProperties = new File(rootPath + "lantatro.properties");  
		// This is the same sample path the int overload writes, built from rootPath with an extra
		// slash.
		File sampleFile = new File(rootPath + "/temp/sample.txt");
		sckmLog.out("checkKeyFile Path : " + checkKeyFile.getCanonicalPath());
		
		if(!checkKeyFile.exists() || !linkerProperties.exists()){
			sckmLog.out("KeyFile or propertyFile not exist(Bypass)");
			return retVal;
		}
		else{
			SLDsFile slFile = new SLDsFile();
			// The properties path is passed to the library before any encrypt or decrypt call on
			// this instance.
			slFile.SettingPathForProperty(rootPath + "lantatro.properties");
					
			KeyFile keyFile = KeyFileManager.getInstance().getKeyFile(checkKeyFile);
			// Every call below uses this key ID, which is read from the key file itself.
			String keyID = keyFile.getRandomID();
			sckmLog.out("encType : " + encType + ", keyID : " + keyID);
			
			if(encType.equals("MAC")){
				retVal = slFile.DSAPIEncFileV2(keyFilePath + keyFileName, keyID, "", "SystemName", sampleFile.getCanonicalPath(), rootPath + "/temp/sampleMacEnc.txt", 1);
				sckmLog.out("macEncResult : " + retVal);
				// Decryption runs only when encryption returned 0.
				if(retVal == 0)
					retVal = slFile.CreateDecryptFile(keyFilePath + keyFileName, keyID, rootPath + "/temp/sampleMacEnc.txt", rootPath + "/temp/sampleMacDec.txt");				
				sckmLog.out("macDecResult : " + retVal);
				// The comparison runs whatever retVal holds. If the decrypted file is missing,
				// FileNotFoundException escapes to the int overload, which returns -61.
				if(!fileCompare(sampleFile, new File(rootPath + "/temp/sampleMacDec.txt"))){
					sckmLog.out("macDecFile not Matched");
					retVal = -61;
				}
			}
			else if(encType.equals("DAC")){
				// These are recorded before encryption so that a later Grade check uses this key
				// file and ID as its DAC key.
				this.dacKeyFile = keyFileName;
				this.dacKeyID = keyID;
				slFile.SLDsInitDAC();
				slFile.SLDsAddUserDAC(keyID, "111001110", 0, 0, 0);
				retVal = slFile.SLDsEncFileDACV2(keyFilePath + keyFileName, "SystemName", sampleFile.getCanonicalPath(), rootPath + "/temp/sampleDacEnc.txt",1);
				sckmLog.out("dacEncResult : " + retVal);
				if(retVal == 0)
					retVal = slFile.CreateDecryptFileDAC(keyFilePath + keyFileName, keyID, rootPath + "/temp/sampleDacEnc.txt", rootPath + "/temp/sampleDacDec.txt");
				sckmLog.out("dacDecResult : " + retVal);
				if(!fileCompare(sampleFile, new File(rootPath + "/temp/sampleDacDec.txt"))){
					sckmLog.out("dacDecFile not Matched");
					retVal = -61;
				}
			}
			else{
				// Passes the DAC key ID and file recorded by the DAC check, with the file resolved
				// under the same key folder.
				retVal = slFile.DSSLDocuGradeEncAddCreator(keyFilePath + keyFileName, "SystemName", "none", keyID, dacKeyID, null, "none", sampleFile.getCanonicalPath(), rootPath + "/temp/sampleGradeEnc.txt", dacKeyID, null, keyFilePath + dacKeyFile, 0, 1);
				sckmLog.out("gradeEncResult : " + retVal);
				if(retVal == 0)
					retVal = slFile.CreateDecryptFile(keyFilePath + keyFileName, keyID, rootPath + "/temp/sampleGradeEnc.txt", rootPath + "/temp/sampleGradeDec.txt");
				sckmLog.out("gradeDecResult : " + retVal);
				if(!fileCompare(sampleFile, new File(rootPath + "/temp/sampleGradeDec.txt"))){
					sckmLog.out("gradeDecFile not Matched");
					retVal = -61;
				}
			}
			sckmLog.out(" - retVal : " + retVal);
		}
		return retVal;
	}
	
	public static void createSampleFile(File sampleFile) throws IOException{
		FileWriter writer = null;
		
		// Opens in append mode, so if the file already exists the text is added after its current
		// contents.
		writer = new FileWriter(sampleFile, true);
		writer.write("This is an sample file.");
		writer.flush();
		
		if(writer != null){
			writer.close();
		}
	}
	
	/**
	 * Returns true only when both files have the same length and identical bytes. A missing file
	 * throws instead of returning false, while a read error returns false.
	 */
	public boolean fileCompare(File orgFile, File decFile) throws IOException{
		FileInputStream orgFis = new FileInputStream(orgFile);
		FileInputStream decFis = null;
		try {
			decFis = new FileInputStream(decFile);
		} catch(IOException e) {
			// Closes the already opened original before rethrowing, so a missing decrypted file
			// leaves no stream open.
			orgFis.close();
			throw e;
		}
		int orgByte;
		int decByte;
		
		sckmLog.out("orgFile and decFile Compare");
		// Lengths are checked first, so the loop can read decFis in step with orgFis and never
		// hits its end early.
		if(orgFile.length() != decFile.length())
		{
			orgFis.close();
			decFis.close();
			return false;
		}
		
		try{
			while((orgByte = orgFis.read()) != -1){
				decByte = decFis.read();
				if(orgByte != decByte){
					return false;
				}
			}
		}catch(IOException e){
			sckmLog.out(e);
			return false;
		}finally{
			orgFis.close();
			decFis.close();
		}
		sckmLog.out("orgFile and decFile Matched");
		return true;
	}
}
