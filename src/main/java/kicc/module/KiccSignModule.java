package kicc.module;

public class KiccSignModule {
	
	/*
	 *  functions name     : KiccBmpToSign
	 *  설명               : Bmp에서 비트맵 데이터로 변환한다 
	 *  Parameter          : String 파일명        - bmp 파일 명
	 *                       String 값           - 암호화 데이터
	 *                       String 출력명        - 암호화 Key
	 *                       라이브러리명은 KiccSign 으로 해야 합니다.
	 * */
	static {
		// Runs once, when the class is first initialised. If the KiccSign native library cannot be
		// found, this throws UnsatisfiedLinkError and neither native method can be used.
		System.loadLibrary("KiccSign");
	}
	
	
	/**
	 * Both methods are implemented in the KiccSign native library, so their signatures must match
	 * what that library exports.
	 */
	public 	static native byte[]  KiccBmpToSign(String Bmpfilename, String EncData, String EncKey);
	
	/*
	 *  functions name     : KiccSignToBmp
	 *  설명               : 비트맵 데이터에서 Bmp로 변환한다 
	 *  Parameter          : String 값           - 비트맵 
	 *                       int 길이            - 비트맵 길이
	 *                       String 출력명        - Bmp 파일 명
	 *                       String 출력명        - 암호화 Key
	 *                       라이브러리명은 KiccSign 으로 해야 합니다.
	 * */
	public  static  native byte[]  KiccSignToBmp( String Signdata , int DataSize, String SaveBmpFile, String EncKey);
	
}
