package com.lantatro.crypto;

import com.lantatro.util.PropertyManager;
import com.lantatro.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CipherUtil {
	private static final String SFS_PAD_DISCRIPTOR = "SCDSZP";
	
	/**
	 * 암호화된 파일의 내용을 FileInputStream과 CipherInputStream을 이용해
	 * 1. 입력 파일의 내용을 읽어들인다.
	 * 2. CipherInputstream에 전달하여 복호화하는 과정을 거쳐
	 * 3. 복호화된 컨텐츠를 byte 배열로 리턴한다.
	 * 
	 * @param cipher :Cipher
	 * @param file :File
	 * @return byte[]
	 * @throws CipherException
	 * 
	 */
	public static byte[] decryptFileToStream(Cipher cipher,  File file) throws CipherException {
		return decryptFileToStream(cipher, file, 0);
	}
	
	/**
	 * 암호화된 파일의 내용을 FileInputStream과 CipherInputStream을 이용해
	 * 1. 입력 파일의 내용을 읽어들인다.
	 * 2. CipherInputstream에 전달하여 복호화하는 과정을 거쳐
	 * 3. 복호화된 컨텐츠를 byte 배열로 리턴한다.
	 * 
	 * @param cipher :Cipher
	 * @param file :File
	 * @param fileStartOffset :int 
	 * @return byte[]
	 * @throws CipherException
	 * 
	 */
	public static byte[] decryptFileToStream(Cipher cipher,  File file, int fileStartOffset) throws CipherException {

		FileInputStream fis = null;
		try{
			fis = new FileInputStream(file);
		}catch(Exception e){
			throw new CipherException(4001);
		}
		return decryptStreamToStream(cipher,fis,fileStartOffset,(int)file.length());

	}
	
	public static byte[] decryptStreamToStream( Cipher cipher, InputStream is, int fileStartOffset) throws CipherException {
		return decryptStreamToStream(cipher,is,fileStartOffset,32);
	}
	
	public static byte[] decryptStreamToStream( Cipher cipher, InputStream is, int fileStartOffset,int filesize) throws CipherException {
		ByteArrayOutputStream baos = null;		
		CipherInputStream cis = null;
		BufferedInputStream bis = null;
		byte[] bBuf = new byte[1024];
		byte[] backupBuf = new byte[1024];
		int nReadBackup = 0;	
	
		try{
			baos = new ByteArrayOutputStream(filesize);
			bis = new BufferedInputStream(is, PropertyManager.getInstance().readInteger("FileBufferSize", 65536));

			System.out.println("decryptStreamToStream test before bis");
			if(bis.skip(fileStartOffset) != fileStartOffset){
             	System.out.println("bis.skip(start) != start");
				throw new CipherException(4001);
			}
			
			cis = new CipherInputStream(bis, cipher);
     			System.out.println( "new CipherInputStream");
			int nRead = 0;
     			boolean isFirst = true;
			while((nRead = cis.read(bBuf, 0, 1024)) != -1){
				 
			 	System.out.println( "while((nRead");
				nReadBackup = nRead;				
                  				
				if(nRead == 1024){

			 	System.out.println( "nRead == 1024");
					if(!isFirst)
						baos.write(backupBuf,0, nRead);
					else
						isFirst = false;
					System.arraycopy(bBuf, 0, backupBuf, 0, nRead);
				}else{
			 		System.out.println( "nRead != 1024" + " nRead = " + nRead);
					String strCompareData = new String(bBuf,0,SFS_PAD_DISCRIPTOR.length());					
					// 패딩 정보 블록: 디스크립터 뒤의 패딩 크기만큼 이전 블록의 끝을 잘라낸다
					if(nRead == (SFS_PAD_DISCRIPTOR.length()+8+1) && SFS_PAD_DISCRIPTOR.compareTo(strCompareData) == 0 ){
						int nPadBlockSize = Util.getInstance().byteArrayToInt(bBuf,SFS_PAD_DISCRIPTOR.length());
						baos.write(backupBuf,0,(backupBuf.length - nPadBlockSize));
					}else{						
						if(!isFirst)
						baos.write(backupBuf,0, backupBuf.length);						
						baos.write(bBuf,0, nRead);
					}					
				}
			}
			System.out.println("after loop nReadBackup = " + nReadBackup);
			if(nReadBackup == 1024)
				baos.write(backupBuf,0, backupBuf.length);	
			
			return baos.toByteArray();
			
		}catch(Exception e){
			System.out.println("catch ");
			throw new CipherException(4001, e.toString());			
		}finally{
			System.out.println("finally ");
			try{
				if(cis != null){
					cis.close(); cis = null;
				}
				if(bis != null){
					bis.close(); bis = null;
				}				
				if(baos != null){
					baos.reset(); baos = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}
