package com.lantatro.scsl;

/**
 * Filter types are plain int codes, so keep each value unique.
 */
public class SLBsFilterType 
{
	//Filter 내용 자체를 지정(참고로 ENUM ...)
	public static final int DSBSFT_NOTHING				= 0;			//	Filter 를 사용하지 않음
	public static final int DSBSFT_INFOTYPE 			= 20001; 		//	정보유형화
}
