package com.lantatro.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Logger.
 */
public final class Logger {

    private static Logger instance = null;

    private Utils utils = null;
    private Config config = null;

    private Hashtable enabledLevels = null;

    // 로그를 화면에서 표시할 것인지 여부이다.
    private boolean showLog = false;

    // 로그 파일명이다.
    private String logFileName = "";

    /**
     * 싱글턴 인스턴스를 보관한다.
     */
    private static class InstanceHolder {
    	public static Logger instance = new Logger();
    }
    
    /**
     * 생성자이다.
     */
    private Logger() {
        utils = Utils.getInstance();
        config = Config.getInstance();

        // 사용가능한 로그를 Hashtable에 설정한다.
        enabledLevels = new Hashtable();
        setEnabledLevels("ERROR;WARNING;INFO;DEBUG;LIB");
    }

    /**
     * 인스턴스를 반환한다.
     *
     * @return Logger 인스턴스를 반환한다.
     */
    public static Logger getInstance() {
        return InstanceHolder.instance;
    }

	/**
     * 활용할 로그 레벨을 설정한다.
     *
     * ex) setEnabledLevels("ERROR;WARNING;INFO;DEBUG")
     *
     * @param filter 이용할 로그 레벨을 기술한다.
     */
    public void setEnabledLevels(String filter) {
        enabledLevels.clear();
        try {
            StringTokenizer st = new StringTokenizer(filter, ";");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                enabledLevels.put(token, token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 로그를 화면에서 표시할 것인지 여부를 지원한다.
     *
     * @param is_show 로그 화면 표시 여부.
     *
     */
    public void setShowLog(boolean is_show) {
        this.showLog = is_show;
        log("DEBUG", "setShowLog() : " + showLog);
    }

    /**
     * 로그 파일 이름을 설정한다.
     *
     * @param logFileName 로그파일 이름을 설정한다.
     *
     */
    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
        log("DEBUG", "setLogFileName() : " + logFileName);
    }

    /**
     * 뭔가 출력할때는 보기좋게 행을 추가하고 출력한다.
     *
     * ex ) writeLine("============================================");
     *
     * @param message 출력할 내용
     */
    public void writeLine(String message) {
        String oString = "";
        oString += message;

        // CRLF를 추가한다.
        oString += "\r\n";

        oString += "";

        // 날짜를 붙이지 않고 로그를 남긴다.
        appendToLog(oString, false);
    }


    /**
     * 디버깅 로그를 기록한다.
     *
     * @param message 출력할 DEBUG 내용
     */
    public void debug(String message) {
        log("DEBUG", message);
    }

    /**
     * 지정한 레벨로 로그를 출력한다.
     *
     * ex) log("DEBUG", "무엇무엇 구입");
     *
     * @param level 출력할 정보 레벨
     * @param message 출력할 내용
     */
    public void log(String level, String message) {
        // 로그 레벨이 설정 되어있지 않을경우 아무것도 하지 않는다.
        if (!enabledLevels.containsKey(level)) {
            return;
        }

        writeMessage("[" + level + "] " + message + "\r\n");
    }

    /**
     * 예외(Exception) 내용을 로그로 남긴다.
     *
     * ex ) logException(new Exception("name is null."));
     *
     * @param e Exception 예외
     */
    public synchronized void logException(Exception e) {
        try {
            // 로그 레벨이 설정 되어있지 않을경우 아무것도 하지 않는다.
            // ERROR 로그 레벨을 기본으로 이용한다.
            if (!enabledLevels.containsKey("ERROR")) {
                return;
            }

            PrintStream ps = null;
            ByteArrayOutputStream baos = null;
            baos = new ByteArrayOutputStream();
            ps = new PrintStream(baos);
            e.printStackTrace(ps);

            if (ps != null) {
                ps.close();
            }

            log("ERROR", baos.toString());
        } catch (Exception ee) {
            // never throw exception!!!
            return;
        }
    }

    /**
     * 시스템 환경 변수를 반환한다.
     *
     * @param propperty 시스템 속성 이름
     * @return String
     */
    private String formatSystemProperty(String propperty) {
        String propertyWord = "   " + propperty + " : ";
        String propertyValue = System.getProperty(propperty);
        if (propertyValue == null) {
            propertyValue = propertyWord + "null" + "\r\n";
        }
        else {
            propertyValue = propertyWord + propertyValue + "\r\n";
        }
        return propertyValue;
    }

    /**
     * 로그 파일명을 생성한다.
     *
     * @return String 로그 파일 이름 뒤에 날짜를 붙여
     *                로그 파일 명으로 한다.
     */
    private String buildLogFileName() {
        String logFileName = this.logFileName + utils.getDateOffset(0) + ".log";
        return logFileName;
    }

    /**
     * 로그 파일을 반환한다.
     *
     * @return File 로그 파일을 반환한다.
     */
    private File getLogFile() throws Exception {
        String logPath = config.getProperty("LogPath", "./log/");
        logPath = utils.ensureTrailingSlash(logPath);

        File logDir = new File(logPath);
        logDir.mkdir();
        
        File logFile = new File(logPath + buildLogFileName());

        return logFile;
    }

    /**
     * 로그 메시지를 기록한다.
     *
     * @param message 메시지
     * @param isWriteTime 시간 표시 여부
     */
    private synchronized void appendToLog(String message, boolean isWriteTime) {
        RandomAccessFile randomOutputStream = null;
        int isLogWrite = config.getIntProperty("LogWrite", 1);

        try {
            // 로그를 기록하지 않을경우 메시지를 기록하지 않아도 됨!!!
            if (isLogWrite == 0) {
                ;
            }
            else {
                if (isWriteTime) {
                    message = utils.getCurrentTimeString() + " " + message;
                }
                byte[] byteBuf = message.getBytes();

                File logFile = getLogFile();
                if (logFile.length() == 0) {
                    randomOutputStream = new RandomAccessFile(logFile, "rw");
                    randomOutputStream.write("".getBytes());
                    randomOutputStream.write(formatSystemProperty("user.home").getBytes());
                    randomOutputStream.write(formatSystemProperty("java.home").getBytes());
                    randomOutputStream.write(formatSystemProperty("java.vendor").getBytes());
                    randomOutputStream.write(formatSystemProperty("java.version").getBytes());
                    randomOutputStream.write(formatSystemProperty("os.name").getBytes());
                    randomOutputStream.write(formatSystemProperty("os.arch").getBytes());
                    randomOutputStream.write(formatSystemProperty("os.version").getBytes());
                    randomOutputStream.write(formatSystemProperty("sun.cpu.endian").getBytes());
                    randomOutputStream.write(formatSystemProperty("user.timezone").getBytes());
                    randomOutputStream.write(formatSystemProperty("file.encoding").getBytes());
                    randomOutputStream.write("".getBytes());
                    randomOutputStream.close();
                }
                randomOutputStream = new RandomAccessFile(logFile, "rw");
                randomOutputStream.seek(logFile.length());
                randomOutputStream.write(byteBuf, 0, byteBuf.length);
                randomOutputStream.close();
            }

            if (showLog) {
                System.out.print(message);
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                if (randomOutputStream != null) randomOutputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 시간값을 포함한 내용을 로그 환경변수에 따라서 로그를 남기거나
     * 화면에 출력한다.
     *
     * @param message 출력할 메시지
     */
    private synchronized void writeMessage(String message) {
        appendToLog(message, true);
    }
}
// ## Logger Class end ##
