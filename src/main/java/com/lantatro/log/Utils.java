package com.lantatro.log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * Utils.
 *
 * 주요하게 사용되는 유틸 클래스로써 버퍼로부터 데이터를 읽거나,
 * IP Bytes를 얻거나, 날짜 값을 추출하거나 특정 시간의 날짜값을
 * 추출하는등의 일반적으로 필요한 개발자의 도움 클래스(Helper)
 * 들이 모여있는 클래스이다.
 */
public final class Utils {

    /**
     * 싱글턴 인스턴스를 보관한다.
     */
    private static class InstanceHolder {
    	public static Utils instance = new Utils();
    }
    
    /**
     * 생성자이다. initialize a singleton instance.
     */
    private Utils() {}

    /**
     * 인스턴스를 반환한다.
     *
     * @return Utils 인스턴스를 반환한다.
     */
    public static Utils getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 버퍼로로 부터 스트링 변환 값을 얻는다.
     *
     * @param is 스트림.
     * @param length 읽어올 길이.
     * @return String 스트링 변환 값.
     */
    public String readString(InputStream is, int length) {
        return new String(readBytes(is, length));
    }

    /**
     * 버퍼로루 부터 일정 길이 만큼 데이터를 가져온다.
     *
     * @param is 스트림.
     * @param length 읽어올 길이.
     * @return byte[] 버퍼로부터 데이터를 가져온다.
     */
    public byte[] readBytes(InputStream is, int length) {
        byte[] tBuf = new byte[length];

        try {
            // 한 번에 덜 읽힐 수 있으므로 length 또는 스트림 끝까지 읽는다.
            is.readNBytes(tBuf, 0, tBuf.length);

            return tBuf;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * 버퍼로부터 정수값을 가져온다.
     *
     * @param is 스트림.
     * @return int 버퍼로부터 정수값을 가져온다.
     */
    public int readInt(InputStream is) {
        byte[] tBuf = new byte[4];

        try {
            is.readNBytes(tBuf, 0, 4);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return bytesToInt(tBuf, 0);
    }


    /**
     * short형 변수의 byte순서를 바꾼다.<br>
     * 예를 들면 0x00FF의 값이 입력으로 들어왔을때 0xFF00값으로 바꾼다.<br>
     *
     * @param short x short형 변수
     * @return short 해당 변수의 byte를 바꾼 short형 변수
     */
    public short swapShort(short x) {
        return (short)((x << 8) | ((x >> 8)  & 0xff));
    }


    /**
     * int형 변수의 byte순서를 바꾼다.<br>
     * 예를 들면 0x0000FFFF의 값이 입력으로 들어왔을때 0xFFFF0000값으로 바꾼다.<br>
     *
     * @param int x in형 변수
     * @return int 해당 변수의 byte를 바꾼 in형 변수
     */
    public int swapInt(int x) {
        int n1 = swapShort((short)x) << 16;
        int n2 = swapShort((short)(x >> 16)) & 0xFFFF;
        int n3 = n1 | n2;

        return n3;
    }

    /**
     * int type을 little-endian 바이트 배열로 바꾼다.<br>
     * <br>
     * ex)<br>
     * ( 1 -> {0x01, 0x00, 0x00, 0x00} )<br>
     *
     * @param nData 바이트 배열로 바꿀 타켓 int형
     * @return byte[]  변환된 바이트 배열
     */
    public byte[] intToLittleEndianBytes(int nData) {
        int[] ints = {nData};
        byte[] bytes = new byte[4 * ints.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)((ints[i / 4] >>> 8 * (i % 4)) & 0xFF);
        }
        return bytes;
    }

    /**
     * int형 변수를 byte배열로 바꾼다.<br>
     * useBigendian이 true일때는 byte ordering을 바꿔서 리턴한다.<br>
     *
     * @param integer 바이트 배열로 바꿀 타켓 int형
     * @param useBigendian big-endian배열로 바꿀지 여부
     * @return byte[]  변환된 바이트 배열
     */
    public byte[] intToBytes(int integer, boolean useBigendian) {
        if (useBigendian) {
            return intToLittleEndianBytes(swapInt(integer));
        }
        else {
            return intToLittleEndianBytes(integer);
        }
    }

    /**
     * byte 배열에서 int값을 가져온다.<br>
     *
     * <p>
     * 예 )<br>
     * {0x01,0x00,0x00,0x00} -> 1<br>
     *
     * @param byteArray 타켓 바이트 배열
     * @param start 시작할 위치
     * @return int 해당위치로부터 얻어온 int값.<br>
     *            (little-endian 기준)
     */
    public int bytesToInt(byte[] byteArray, int start) {
        int n1 = unsignedByte(byteArray[start + 0]);
        int n2 = unsignedByte(byteArray[start + 1]) * 256;
        int n3 = unsignedByte(byteArray[start + 2]) * 256 * 256;
        int n4 = unsignedByte(byteArray[start + 3]) * 256 * 256 * 256;

        int nSum = n1 + n2 + n3 + n4;

        return nSum;
    }

    /**
     * byte 배열에서 int값을 가져온다.(Start 0).
     *
     * @param byteArray 타켓 바이트 배열.
     * @return int 해당위치로부터 얻어온 int값.<br>
     *            (little-endian 기준).
     */
    public int bytesToInt(byte[] byteArray) {
        return bytesToInt(byteArray, 0);
    }
    
    /**
     * byte 배열에서 int값을 가져온다.(Start 0).
     *
     * @param byteArray 타켓 바이트 배열.
     * @param isEndian 엔디안 여부.
     * @return int 해당위치로부터 얻어온 int값.<br>
     *            (little-endian 기준).
     */
    public int bytesToIntEndian(byte[] byteArray, boolean isEndian) {
        if (isEndian) {
            return swapInt(bytesToInt(byteArray, 0));
        } else {
            return bytesToInt(byteArray, 0);
        }
    }

    /**
     * 바이트값을 부호 없는 정수로 변환한다.
     *
     * ex) -1이 주어지면 255를 돌려준다.
     *
     * @param b 변환할 바이트값
     * @return int 변환된 값
     */
    private int unsignedByte(byte b) {
        int n = b;
        if (n < 0) {
            b &= 0x7f;
            n = b;
            n += 128;
        }

        return n;
    }

    /**
     * IP Address를 얻어온다.
     * (로컬 루프백은 제외한다).
     *
     * @return IP Address.
     */
    private InetAddress getLocalAddress() throws UnknownHostException {
        InetAddress ia = InetAddress.getLocalHost();
        if (ia.toString().indexOf("") == -1) {
            return ia;
        }

        Enumeration nis;
        try {
            nis = NetworkInterface.getNetworkInterfaces();

            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                Enumeration ias = ni.getInetAddresses();

                while (ias.hasMoreElements()) {
                    ia = (InetAddress) ias.nextElement();

                    if( ia.toString().indexOf("") == -1
                        && !ia.isLoopbackAddress()
                        && Pattern.compile("").matcher(ia.toString()).find() ) {
                        return ia;
                    }
                }
            }
        }
        catch (SocketException e) {
            ;
        }

        return InetAddress.getLocalHost();
    }

    /**
     * IP 주소값을 돌려준다.
     *
     * @return byte[] IP 바이트 배열.
     */
    public byte[] getIpBytes() {
        byte[] systemIP = new byte[16];

        InetAddress ia = null;
        try {
            ia = getLocalAddress();

            byte[] address = ia.getAddress();
            for ( int i=0; i<address.length; i++ ) {
                byte[] tBuf = intToLittleEndianBytes(unsignedByte(address[i]));
                System.arraycopy(tBuf, 0, systemIP, i*4, tBuf.length);
            }
        } catch (UnknownHostException e) {
            // 예외처리는 하지 않는다.
        }

        return systemIP;
    }

    /**
     * IP 주소값을 돌려준다.
     *
     * @return String IP 문자열.
     */
    public String getHostAddress() {
        InetAddress ia = null;
        try {
            ia = getLocalAddress();
        } catch (UnknownHostException e) {
            return "";
        }

        return ia.getHostAddress();
    }

    /**
     * 현재 시간을 구한다.
     *
     * @return long Millisecond longint type.
     */
    public long currentTimeMillis() {
        Calendar calendar = Calendar.getInstance();

        long curTime = calendar.getTime().getTime();

        return curTime;
    }

    /**
     * 날자 문자열을 longint로 변환한다.
     *
     * @param dateString String 날짜 스트링.
     * @return long 밀리세컨드.
     */
    public long parseDateTime( byte[] dateString ) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            Date date = formatter.parse(new String(dateString));
            return date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 날자문자열을 바이트 배열로 돌려준다.(시간 옵셋용).
     *
     * @param time 시간(초).
     * @return byte[] 연월일.
     */
    public byte[] formatDateBytes(long time) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

            Date date = new Date();
            date.setTime(date.getTime()+(time*1000));

            String dateString = formatter.format(date);

            return dateString.getBytes();
        } catch (Exception e) {
            return new byte[20];
        }

    }

    /**
     * 날자문자열을 String으로 돌려준다.
     * 사람이 보기위해서 주로 사용한다.
     *
     * @param time 시간(밀리세컨드).
     * @return String 연월일.
     */
    public String formatDateTime(long time) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

            Date date = new Date(time);

            String dateString = formatter.format(date);

            return dateString;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 날짜 문자열을 돌려준다.
     *
     * @param offset 기간(일).
     * @return String 년월일.
     */
    public String getDateOffset(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);

        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DATE));

        if ( month.compareTo("1") == 0
            | month.compareTo("2") == 0
            | month.compareTo("3") == 0
            | month.compareTo("4") == 0
            | month.compareTo("5") == 0
            | month.compareTo("6") == 0
            | month.compareTo("7") == 0
            | month.compareTo("8") == 0
            | month.compareTo("9") == 0 ) {
            month = "0" + month;
        }

        if ( day.compareTo("1") == 0
            | day.compareTo("2") == 0
            | day.compareTo("3") == 0
            | day.compareTo("4") == 0
            | day.compareTo("5") == 0
            | day.compareTo("6") == 0
            | day.compareTo("7") == 0
            | day.compareTo("8") == 0
            | day.compareTo("9") == 0 ) {
            day = "0" + day;
        }

        return year + month + day;
    }

    /**
     * 달력으로부터 현재 시간을 돌려준다.
     *
     * @return String 현재 시간.
     */
    public String getCurrentTimeString() {
        SimpleDateFormat formatter = new SimpleDateFormat("");
        Date currentTime = new Date();
        String strTime = "";
        strTime = formatter.format(currentTime);
        return strTime;
    }

    /**
     * 경로 끝에 슬래시가 없으면 붙여서 돌려준다.
     *
     * @param filename 경로명.
     * @return String 슬래시로 끝나는 경로.
     */
    public String ensureTrailingSlash(String filename) {
        if (filename == null) {
            return null;
        }

        if (filename.endsWith("/") || filename.endsWith("\\")) {
            return filename;
        }
        else {
            return filename + "/";
        }
    }

    private Runtime runtime = (Runtime.getRuntime());

    /**
     * 바이트 배열을 쉼표로 구분한 부호 없는 10진수 문자열로 돌려준다.
     */
    public String bytesToDecimalList(byte[] _value) {
        String value = "";
        for(int i=0; i<_value.length; i++) {
            int _int = _value[i];
            if(_int < 0) _int = 256 + _int;
            value += Integer.toString(_int);
            if(i != _value.length-1)
                value +=", ";
        }

        return value;
    }
}
// ## Util Class end ##
