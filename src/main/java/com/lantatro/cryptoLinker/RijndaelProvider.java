package com.lantatro.cryptoLinker;

import com.lantatro.rijndael.Rijndael_Algorithm;
import com.lantatro.security.ByteArrayKey;
import com.lantatro.security.Key;

import java.security.InvalidKeyException;

/**
 *  RIJNDAEL 알고리즘에 대한 클래스
 *<br><br>
 * <code>
 *
 * - RIJNDAEL class Example(RIJNDAEL.java)<br>
 *
 * <b>Encrypt/Decrypt without Key</b><br><br>
 *<pre>
 *   public class RIJNDAEL {
 *	private static SCP_Cipher provider1 = null;
 *
 *	static{
 *	 provider1 = new SCP_Cipher("RIJNDAEL");
 *	 String strKey = "SECRET_KEY";
 *	 provider1.init(Cipher.ENCRYPT_MODE, strKey.getBytes());
 *	}
 *
 *	public static String KeyEnc(String inMessage) {
 * 	 String encstrMessage=null;
 *	 byte[] byteMessage = null;
 *	try{
 *		byteMessage = inMessage.getBytes();
 *	 	encstrMessage= Base64.encode(provider1.update(byteMessage));
 *	}catch(Exception e){
 *	 	encstrMessage = null;
 *	 	e.printStackTrace();
 *	}
 *	return encstrMessage;
 *	}
 *
 *
 *
 *	public static String KeyDec(String enMessage) {
 *	String decstrMessage=null;
 *	try{
 *	 	decstrMessage= new String(provider1.update(Base64.decode(enMessage)));
 *	}catch(Exception e){
 *	 	decstrMessage = null;
 *	 	e.printStackTrace();
 *	}
 *	return decstrMessage;
 *	}
 * }
 *</pre>
 *
 * <b>Encrypt/Decrypt with Key</b><br><br>
 *<pre>
 * public class RIJNDAEL {
 *
 * 	public static String Encrypt_wkey(SCP_Cipher provider, String inMessage) {
 *		String encMessage=null;
 *		byte[] byteMessage = null;
 *		try{
 *	 		byteMessage = inMessage.getBytes();
 *	 		encMessage = Base64.encode(provider.encrypt(byteMessage));
 *		}catch(Exception e){
 *			encMessage = null;
 *	 		e.printStackTrace();
 *		}
 *		return encMessage;
 *	}
 *
 *	public static String Decrypt_wkey(SCP_Cipher provider, String encMessage) {
 *		String decMessage=null;
 *		try{
 *			decMessage = new String(provider.decrypt(Base64.decode(encMessage)));				}catch(Exception e){
 *			decMessage = null;
 *			e.printStackTrace();
 *		}
 *		return decMessage;
 *	}
 * }
 * </pre>
 * </code> <br>
 *
 *
 * @see CipherSpiImpl
 */
public class RijndaelProvider extends CipherSpiImpl {

	private Object sessionKey = null;

   private byte[] inBuf = new byte[0], outBuf = new byte[0];

   protected RijndaelProvider() {
   }

	/**
	 * 키값을 설정한다.
    * @param opmode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key byte array
	 * @throws CipherException 잘못된 키가 들어오는 경우,키값 설정 실패
	 */
	public void engineInit(int opmode , byte[] key) throws CipherException {
      if(key == null) throw new CipherException(4020, "init() FAIL - key is null");
           try{
              this.engineSetMode(opmode);
              this.key = new byte[key.length];
              System.arraycopy(key, 0, this.key, 0, key.length);
             sessionKey = Rijndael_Algorithm.makeKey(key, key.length);
         }catch(InvalidKeyException e){
         	throw new CipherException(4020);
         }
         }

	/**
	 * 키값을 설정한다.
    * @param opmode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key ByteArrayKey
	 * @throws CipherException 잘못된 키가 들어오는 경우,키값 설정 실패
	 */
    public void engineInit(int opmode , Key key) throws CipherException
    {
          if(key == null) throw new CipherException(4020, "init() FAIL - key is null");
         try{
               this.engineSetMode(opmode);
               if  (key instanceof ByteArrayKey){

                  byte[] securityKey = ((ByteArrayKey)key).getKey();
                  this.key = new byte[securityKey.length];
                  System.arraycopy(securityKey, 0, this.key, 0, securityKey.length);
                  sessionKey = Rijndael_Algorithm.makeKey(securityKey, securityKey.length);
          	}
         }catch(InvalidKeyException e){
         	throw new CipherException(4020);
           }
     }

    /**
     * 입력된 키값을 리턴한다.
     *
     * @return byte[] 키값
     */
    public byte[] engineGetKey() {
        if(key != null){
            byte[] _key = new byte[key.length];
            System.arraycopy(key, 0, _key, 0, key.length);
            return _key;
        }else{
            return new byte[0];
        }
    }

	/**
	 * 입력된 값을 암복호화한다.
    * @param input 암복호화 할 데이터
    * @param inputOffset 암복호화 할 데이터의 시작 index
	 * @param inputLen 암복호화할 데이터 길이
	 * @return byte[] 암복호화된 값
	 * @throws CipherException 잘못된 입력값 또는 암복호화 실패
	 */
	public byte[] engineUpdate(byte[] input , int inputOffset, int inputLen) throws CipherException
	{
        byte[] output = new byte[inputLen];
		engineUpdate(input, inputOffset, inputLen, output, 0);
        return output;
	}

	/**
	 * 입력된 값을 암복호화한다.
	 * @param input 암복호화 할 데이터
	 * @param inputOffset 암복호화 할 데이터의 시작 index
	 * @param inputLen 암복호화할 데이터 길이
	 * @param output 결과가 저장되는 byte 배열
	 * @param outputOffset output의 시작 위치
	 * @return int 암복호화된 바이트 크기
	 * @throws CipherException 잘못된 입력값 또는 암복호화 실패
	 */
	public int engineUpdate(byte[] input , int inputOffset , int inputLen ,
                           byte[] output , int outputOffset) throws CipherException {

        if(inputLen <= 0 || inputOffset < 0 || outputOffset < 0)
        	throw new CipherException(4030, "update() FAIL - inputLen <= 0 or inputOffset < 0 or or outputOffset < 0");
        if((input.length - inputOffset) < inputLen)
        	throw new CipherException(4030, "update() FAIL - ( "+input.length+" - "+inputOffset+" < "+inputLen+" )");
        // buffers are reused and only grown when the input is larger
        if(inBuf.length < (int)inputLen){
           inBuf = new byte[inputLen];
           outBuf = new byte[inputLen+16];
        };
        int ret = 0;

        System.arraycopy(input, inputOffset, inBuf, 0, inputLen);
        if(mode == 0){
           ret = Rijndael_Algorithm.blockEncrypt(inBuf, inputLen * 8, outBuf, sessionKey);
           if(ret  != 1) throw new CipherException(4040, "update() FAIL - blockEncrypt() = "+ret);
        }else{
           ret = Rijndael_Algorithm.blockDecrypt(inBuf, inputLen * 8, outBuf, sessionKey);
           if(ret  != 1) throw new CipherException(4040, "update() FAIL - blockDecrypt() = "+ret);
        }
        System.arraycopy(outBuf, 0, output, outputOffset, inputLen);
        return inputLen;
	}

	/**
	 * 입력된 값을 암복호화 종료한다.
	 * @param input 암복호화 할 데이터
	 * @param inputOffset 암복호화 할 데이터의 시작 index
	 * @param inputLen 암복호화할 데이터 길이
	 * @return byte[] 암복호화된 값
	 * @throws CipherException 잘못된 입력값 또는 암복호화 실패
	 */
	public byte[] engineDoFinal(byte[] input , int inputOffset, int inputLen) throws CipherException
	{
    	byte[] tempBuf = new byte[inputLen+16];
    	int len = engineDoFinal(input, inputOffset, inputLen, tempBuf, 0);
    	byte[] output = new byte[len];
        System.arraycopy(tempBuf, 0, output, 0, output.length);
        return output;
	}

	/**
	 * 입력된 값을 암복호화 종료한다.
	 * @param input 암복호화 할 데이터
	 * @param inputOffset 암복호화 할 데이터의 시작 index
	 * @param inputLen 암복호화할 데이터 길이
	 * @param output 결과가 저장되는 byte 배열
	 * @param outputOffset output의 시작 위치
	 * @return int 암복호화된 크기
	 * @throws CipherException 잘못된 입력값 또는 암복호화 실패
	 */
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)  throws CipherException
	{
  	if(inputLen <= 0 || inputOffset < 0 || outputOffset < 0)
  		throw new CipherException(4030, "doFinal() FAIL - inputLen <= 0 or inputOffset < 0 or outputOffset < 0");
  	if((input.length - inputOffset) < inputLen)
  		throw new CipherException(4030, "doFinal() FAIL - ( "+input.length+" - "+inputOffset+" < "+inputLen+" )");

  	if(inBuf.length < (int)inputLen){
         inBuf = new byte[inputLen];
         outBuf = new byte[inputLen+16];
  	};
  	int ret = 0;

  	System.arraycopy(input, inputOffset, inBuf, 0, inputLen);
      if(mode == 0){
      ret = Rijndael_Algorithm.padEncrypt(inBuf, inputLen, outBuf, sessionKey);
      if(ret < 0)
      	throw new CipherException(4040, "doFinal() FAIL - padEncrypt() = "+ret);
      }else{
          ret = Rijndael_Algorithm.padDecrypt(inBuf, inputLen, outBuf, sessionKey);
          if(ret < 0)
          	throw new CipherException(4040, "doFinal() FAIL - padDecrypt() = "+ret);
      }
       System.arraycopy(outBuf, 0, output, outputOffset, ret);
       return ret;
	}

   /**
    * RijndaelProvider 를 clear 한다.(현재 미구현)

    */
	public void engineClear(){}

 }
