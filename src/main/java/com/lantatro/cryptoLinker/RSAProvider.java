package com.lantatro.cryptoLinker;

import com.sf.cmvp.PKEY_PARAM;
import com.sf.cmvp.SFCrypto;
import com.lantatro.security.ByteArrayKey;
import com.lantatro.security.Key;

import java.io.ByteArrayOutputStream;

/**
 *  RSA 알고리즘에 대한 클래스
 *
 *
 * <code>
 * - RSA class Example(RSA.java) <br>
 * <br>
 * <b>Encrypt/Decrypt without Key</b><br><br>
 *  public class RSA { <br>
 * &nbsp;private static SCP_Cipher provider1   = null; <br>
 * &nbsp;byte[] pubKeyBuf =   { PUBLIC_KEY_BYTES };  <br> <br> <br>
 * &nbsp;byte[] privKeyBuf = { PRIVATE_KEY_BYTES };  <br> <br> <br>
 * &nbsp; static{ <br>
 * &nbsp;&nbsp; provider1  = new SCP_Cipher("RSA", pubKeyBuf, Cipher.ENCRYPT_MODE); <br>
 * &nbsp;&nbsp; provider1.init(PRIVATE_KEY); <br>
 * &nbsp; } <br><br>
 * &nbsp;public static String KeyEnc(String inMessage) { <br>
 * &nbsp;&nbsp; String encstrMessage=null; <br>
 * &nbsp;&nbsp; byte[] byteMessage = null; <br>
 * &nbsp;&nbsp; try{ <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; byteMessage = inMessage.getBytes(); <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; encstrMessage= Base64.encode(provider1.update(byteMessage)); <br>
 * &nbsp;&nbsp; }catch(Exception e){  <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; encstrMessage = null; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; e.printStackTrace(); <br>
 * &nbsp;&nbsp; }   <br>
 * &nbsp;&nbsp; return encstrMessage;  <br>
 * &nbsp;} <br><br>
 * &nbsp;public static String KeyDec(String enMessage) { <br>
 * &nbsp;&nbsp; String decstrMessage=null; <br>
 * &nbsp;&nbsp; try{ <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; decstrMessage= new String(provider1.update(Base64.decode(enMessage))); <br>
 * &nbsp;&nbsp; }catch(Exception e){  <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; decstrMessage = null; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; e.printStackTrace(); <br>
 * &nbsp;&nbsp; }   <br>
 * &nbsp;&nbsp; return decstrMessage;  <br>
 * &nbsp;} <br>
 * } <br>
 * <b>Encrypt/Decrypt with Key</b><br><br>
 * public class RSA { <br>
 * &nbsp;private static SCP_Cipher provider   = null; <br>
 * &nbsp; <br><br>
 * &nbsp;public static String Encrypt_wkey(SCP_Cipher provider, String inMessage) { <br>
 * &nbsp;&nbsp;  String encMessage=null; <br>
 * &nbsp;&nbsp;  byte[] byteMessage = null; <br>
 * &nbsp;&nbsp;  try{  <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;  byteMessage = inMessage.getBytes(); <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;  encMessage = Base64.encode(provider.encrypt(byteMessage)); <br>
 * &nbsp;&nbsp;  }catch(Exception e){ <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;  encMessage = null; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;  e.printStackTrace(); <br>
 * &nbsp;&nbsp;  } <br>
 * &nbsp;&nbsp;  return encMessage;   <br>
 * &nbsp;} <br><br>
 * &nbsp;public static String Decrypt_wkey(SCP_Cipher provider, String encMessage) { <br>
 * &nbsp;&nbsp; String decMessage=null; <br>
 * &nbsp;&nbsp; try{  <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; decMessage = new String(provider.decrypt(Base64.decode(encMessage))); <br>
 * &nbsp;&nbsp; }catch(Exception e){ <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; decMessage = null; <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; e.printStackTrace(); <br>
 * &nbsp;&nbsp; } <br>
 * &nbsp;&nbsp; return decMessage;				  <br>
 * &nbsp;} <br><br>
 * } <br>
 * </code><br>
 *
 *
 * @see CipherSpiImpl
 */
public class RSAProvider extends CipherSpiImpl {
    private SFCrypto sfcrypt = null;
    private PKEY_PARAM pKeyParam = null;
    private ByteArrayOutputStream baos = null;

    /**
     * providerClass 생성시 RSA 알고리즘 파라미터를 생성한다.
     */
    protected RSAProvider() {
        sfcrypt = new SFCrypto();
        pKeyParam = new PKEY_PARAM();
        baos = new ByteArrayOutputStream();
    }

    /**
     * 키값을 설정한다.
     *
     * @param opmode  Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @param key     Key of byte array
     * @throws CipherException 잘못된 키가 들어오는 경우,키값 설정 실패
     */
    public void engineInit(int opmode, byte[] key) throws CipherException {
        if (key == null) throw new CipherException(4020, "init() FAIL - key is null");

        try {
            this.engineSetMode(opmode);
            this.key = new byte[key.length];
            System.arraycopy(key, 0, this.key, 0, key.length);
            pKeyParam.setPkeyID(1);
            pKeyParam.setRsaKeyBit(256);
            pKeyParam.setEncID(3);
            pKeyParam.setHashID(4);
            if (mode == 0) {
                pKeyParam.setPubkey(this.key);
            } else {
                pKeyParam.setPrivkey(this.key);
            }
        } catch (Exception e) {
            throw new CipherException(4020, e.toString());
        }
    }

    /**
     * 키값을 설정한다.
     *
     * @param opmode  Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @param key     ByteArrayKey
     * @throws CipherException 잘못된 키가 들어오는 경우,키값 설정 실패
     */
    public void engineInit(int opmode, Key key) throws CipherException {
        if (key == null) throw new CipherException(4020, "init() FAIL - key is null");

        try {
            this.engineSetMode(opmode);
            if (key instanceof ByteArrayKey) {

                byte[] securityKey = ((ByteArrayKey) key).getKey();
                this.key = new byte[securityKey.length];
                System.arraycopy(securityKey, 0, this.key, 0, securityKey.length);
                pKeyParam.setPkeyID(1);
                pKeyParam.setRsaKeyBit(256);
                pKeyParam.setEncID(3);
                pKeyParam.setHashID(4);
                if (mode == 0) {
                    pKeyParam.setPubkey(this.key);
                } else {
                    pKeyParam.setPrivkey(this.key);
                }
            }
        } catch (Exception e) {
            throw new CipherException(4020, e.toString());
        }
    }

    /**
     * 입력된 키값을 리턴한다.
     *
     * @return byte[] 키값
     */
    public byte[] engineGetKey() {
        if (key != null) {
            byte[] _key = new byte[key.length];
            System.arraycopy(key, 0, _key, 0, key.length);
            return _key;
        } else {
            return new byte[0];
        }
    }

    /**
     * 입력된 값을 암복호화한다.
     *
     * @param input       암복호화 할 데이터
     * @param inputOffset 암복호화 할 데이터의 시작 index
     * @param inputLen    암복호화할 데이터 길이
     * @return byte[] 암복호화된 값
     * @throws CipherException 잘못된 입력값 또는 암복호화 실패
     */
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) throws CipherException {
        try {
            byte[] output = null;
            int errCode = 0;

            if (inputLen <= 0 || inputOffset < 0) throw new CipherException(4030, "update() FAIL - inputLen(" + inputLen + ") <= 0 or inputOffset(" + inputOffset + ")  < 0");
            if ((input.length - inputOffset) < inputLen)
                throw new CipherException(4030, "update() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");

            byte[] inBuf = new byte[inputLen];
            System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

            if (mode == 0) {
                errCode = sfcrypt.RSA_encrypt(baos, inBuf, pKeyParam);
                if (errCode != 0) throw new CipherException(4040, "update() FAIL - RSA_encrypt : " + errCode);
                output = baos.toByteArray();
            } else {
                errCode = sfcrypt.RSA_decrypt(baos, inBuf, pKeyParam);
                if (errCode != 0) throw new CipherException(4040, "update() FAIL - RSA_decrypt : " + errCode);
                output = baos.toByteArray();
            }
            return output;
        } catch (Exception e) {
            throw new CipherException(4040, e.toString());
        } finally {
            baos.reset();
        }
    }

    /**
     * 입력된 값을 암복호화한다.
     *
     * @param input        암복호화 할 데이터
     * @param inputOffset  암복호화 할 데이터의 시작 index
     * @param inputLen     암복호화할 데이터 길이
     * @param output       결과가 저장되는 byte 배열
     * @param outputOffset output의 시작 위치
     * @return int 암복호화된 바이트 크기
     * @throws CipherException 잘못된 입력값 또는 암복호화 실패
     */
    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
        if (outputOffset < 0)
            throw new CipherException(4030, "update() FAIL - outputOffset < 0");
        byte[] outBuf = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
        return outBuf.length;
    }

    /**
     * 입력된 값을 암복호화 종료한다.
     *
     * @param input       암복호화 할 데이터
     * @param inputOffset 암복호화 할 데이터의 시작 index
     * @param inputLen    암복호화할 데이터 길이
     * @return byte[] 암복호화된 값
     * @throws CipherException 잘못된 입력값 또는 암복호화 실패
     */
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws CipherException {
        try {
            byte[] output = null;
            int errCode = 0;
            if (inputLen <= 0 || inputOffset < 0)
                throw new CipherException(4030, "doFinal() FAIL - inputLen(" + inputLen + ") <= 0 or inputOffset(" + inputOffset + ")  < 0");
            if ((input.length - inputOffset) < inputLen)
                throw new CipherException(4030, "doFinal() FAIL - ( " + input.length + " - " + inputOffset + " < " + inputLen + " )");

            byte[] inBuf = new byte[inputLen];
            System.arraycopy(input, inputOffset, inBuf, 0, inputLen);

            if (mode == 0) {
                errCode = sfcrypt.RSA_encrypt(baos, inBuf, pKeyParam);
                if (errCode != 0) throw new CipherException(4040, "doFinal() FAIL - RSA_encrypt : " + errCode);
                output = baos.toByteArray();
            } else {
                errCode = sfcrypt.RSA_decrypt(baos, inBuf, pKeyParam);
                if (errCode != 0) throw new CipherException(4040, "doFinal() FAIL - RSA_decrypt : " + errCode);
                output = baos.toByteArray();
            }
            return output;
        } catch (Exception e) {
            throw new CipherException(4040, e.toString());
        } finally {
            baos.reset();
        }
    }

    /**
     * 입력된 값을 암복호화 종료한다.
     *
     * @param input        암복호화 할 데이터
     * @param inputOffset  암복호화 할 데이터의 시작 index
     * @param inputLen     암복호화할 데이터 길이
     * @param output       결과가 저장되는 byte 배열
     * @param outputOffset output의 시작 위치
     * @return int 암복호화된 크기
     * @throws CipherException 잘못된 입력값 또는 암복호화 실패
     */
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CipherException {
        if (outputOffset < 0)
            throw new CipherException(4030, "doFinal() FAIL - outputOffset < 0");

        byte[] outBuf = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(outBuf, 0, output, outputOffset, outBuf.length);
        return outBuf.length;
    }

    /**
     * RSAProvider 를 clear 한다.(현재 동작하지 않음)
     *
     */
    public void engineClear() {
    }
}
