package com.lantatro.log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version.
 *
 * 빌드 때 pom.xml의 버전이 기록되는 version.properties에서 버전을 읽는다.
 * jar 이름(SCKM_버전.jar)의 버전과 같다.
 */
public final class Version {

    private static String version = null;

    private Version() {}

    /**
     * 프로젝트 버전을 반환한다.
     *
     * @return String 버전, 읽지 못하면 빈 문자열.
     */
    public static synchronized String getVersion() {
        if (version == null) {
            Properties properties = new Properties();
            try (InputStream is = Version.class.getResourceAsStream("version.properties")) {
                properties.load(is);
            } catch (Exception e) {
                // 버전을 읽지 못해도 예외를 던지지 않는다.
            }
            version = properties.getProperty("version", "");
        }
        return version;
    }
}
// ## Version Class end ##
