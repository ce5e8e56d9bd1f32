package kr.co.zendero.KiccSaveBmp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import melvatec.pharmpay.co.kr.melvatec.R;

/*
 *  이 클래스는 서명패드를 이용하여 나온 서명정보를 Bmp로 변환하여 SD 카드 등에 수록하는 기능을 제공하고 있다
 *  
 * */
public class KiccSaveBmp extends Activity {
	Button  bt_change;
	ImageView bmp_original, bmp_change; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.kicc_save_bmp);

	}

	
	/**
	 * @param bitmap
	 *            변환할 Bitmap엔티티.
	 * @param filename
	 * @return 성공시 0 오류시 -1 리턴.
	 */
	public static int Image2Kiccbmp(Bitmap bitmap, String filename) {
		// Fixing the size at 128x64 makes every later count hold: 128/8 = 16 bytes per row, and 16
		// * 64 rows = 1024 bytes in input.
		bitmap = Bitmap.createScaledBitmap(bitmap, 128, 64, true); // 128,64 화면에
																// 꽉차게.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int[] input = new int[1024];
		int cnt = 0;
		int blue = 0;
		int p = 0;
		int unit = 0;

		// 비트맵 편집 처리하기.
		for (int y = 0; y < h; y++) {

			String resultstr = "";

			for (int x = 0; x < w; x++) {

				p = bitmap.getPixel(x, y);

				// 파란색 채널 값으로 흑백 판단
				
				blue = p & 0xff;
				blue = blue * 0x1;
				// Only the low byte, the blue channel, is tested. A value above 127 becomes "○",
				// which dotcheck turns into bit 1; anything else becomes bit 0.
				if (blue > 0x7f) {
					resultstr = resultstr + "○";
				} else {
					resultstr = resultstr + "●";
				}

				// 8픽셀마다 1바이트로 묶는다 (앞 픽셀이 상위 비트)
				if ((x + 1) % 8 == 0) {
					
					unit = 0;
					// x - 7 is a multiple of 8, so i % 8 is the pixel's place in its group and the
					// leftmost pixel is the top bit. For example, ○●●●●●●● packs to 128.
					for (int i = x - 7; i < x + 1; i++) {
						switch (i % 8) {
						case 0:
							unit = unit + (128 * dotcheck(resultstr.substring(i,
									i + 1)));
							break;
						case 1:
							unit = unit + (64 * dotcheck(resultstr.substring(
									i, i + 1)));
							break;
						case 2:
							unit = unit + (32 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 3:
							unit = unit + (16 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 4:
							unit = unit + (8 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 5:
							unit = unit + (4 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 6:
							unit = unit + (2 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 7:
							unit = unit + (1 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						}
					}

				

					input[cnt] = unit;

					cnt++;
				}
			}
		}

		// 1.파일헤더영역 (14 bytes)
		int[] BFHEADER = new int[14];
		// 2.정보영역(40 bytes)
		int BFBYTE = 1024 + 62;
		int[] BFINFOHEAVER = new int[40];
		BFHEADER[0] = 0x42; // type B
		BFHEADER[1] = 0x4d; // type M
		// BFBYTE = 14 + 40 + 8 + 1024 = 1086 = 0x043E, written little-endian as 3E 04. It fits in
		// two bytes, so the upper two bytes stay zero.
		BFHEADER[2] = BFBYTE & 0xff; // file size in bytes
		BFHEADER[3] = (BFBYTE >> 8) & 0xff;
		BFHEADER[4] = (BFBYTE >> 16) & 0x00;
		BFHEADER[5] = (BFBYTE >> 24) & 0x00;
		BFHEADER[10] = 0x3e; // file offset to image data in bytes
								// 14+40+(2*4)

		BFINFOHEAVER[0] = 0x28; // Info Header Size
		// Width is 128 (0x80) and height is 64 (0x40). A positive height means rows are stored
		// bottom-up, which is why DATAY is filled in reverse.
		BFINFOHEAVER[4] = 0x80; // image with
		BFINFOHEAVER[5] = 0x00;
		BFINFOHEAVER[6] = 0x00;
		BFINFOHEAVER[7] = 0x00;
		BFINFOHEAVER[8] = 0x40; // image height
		BFINFOHEAVER[12] = 0x01; // Number of planes for the target device, this
									// value must be set to 1
		BFINFOHEAVER[14] = 0x01; // Number of bits per pixel
		// Byte 21 is the second byte of the little-endian image-size field, so the field reads
		// 0x0400 = 1024.
		BFINFOHEAVER[21] = 0x04; // Size of the bitmap data in bytes
		// 0x0EC4 = 3780 pixels per metre, written little-endian.
		BFINFOHEAVER[24] = 0xC4; // the horizontal resolution of the image
		BFINFOHEAVER[25] = 0x0E;
		BFINFOHEAVER[28] = 0xC4; // Vertical resolution
		BFINFOHEAVER[29] = 0x0E;

		// 3.색정보 COLORTABLE Area
		int[] COLORTABLE = new int[8];
		
		// Entry 0 is black and entry 1 is white, each as B, G, R plus a reserved byte. This
		// matches the packing, where a bright pixel gives bit 1.
		COLORTABLE[0] = 0x00;
		COLORTABLE[1] = 0x00;
		COLORTABLE[2] = 0x00;
		COLORTABLE[3] = 0x00;
		COLORTABLE[4] = 0xff;
		COLORTABLE[5] = 0xff;
		COLORTABLE[6] = 0xff;
		COLORTABLE[7] = 0x00;
		

		// 4DATA Area
		int[] DATAY = new int[1024];

		// 저장시 위에서 아래로 생성하는 비트맵을 아래에서 위로 쓰기 처리.
		cnt = 0;
		// Each row is 16 bytes, already a multiple of 4, so no row padding is needed.
		for (int y = 63; y >= 0; y--) {
			for (int x = 0; x < 16; x++) {
				DATAY[cnt] = input[y * 16 + x];
				cnt++;
			}
		}

		// Byte 배열 생성 및 복사.
		int[] result = new int[1086];

		// The sections are copied to offsets 0, 14, 54 and 62. The value 62 must equal the data
		// offset written to BFHEADER[10].
		System.arraycopy(BFHEADER, 0, result, 0, 14);
		System.arraycopy(BFINFOHEAVER, 0, result, 14, 40);
		System.arraycopy(COLORTABLE, 0, result, 54, 8);
		System.arraycopy(DATAY, 0, result, 62, 1024);

		byte[] timg = int2byte(result);

		// SD card add.
		int resultvalue = 0;
		// Returns 0 when the write succeeds. Any IOException, including failure to open the file,
		// gives -1.
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			fos.write(timg);
		} catch (IOException ex) {
			// 오류 처리.
			ex.printStackTrace();
			resultvalue = -1;
		}

		return resultvalue;
	}

	/**
	 * Uses the same packing as Image2Kiccbmp but adds no header. It keeps rows top-down and
	 * inverts every byte, so bit 1 marks a dark pixel. Always returns 1024 bytes.
	 */
	public static byte[] Image2RawData1024(Bitmap bitmap) {

		bitmap = Bitmap.createScaledBitmap(bitmap, 128, 64, true); // 128,64 화면에
																	// 꽉차게.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int[] input = new int[1024];
		int cnt = 0;
		int blue = 0;
		int p = 0;
		int unit = 0;

		// 비트맵 편집 처리하기.
		for (int y = 0; y < h; y++) {

			String resultstr = "";

			for (int x = 0; x < w; x++) {

				p = bitmap.getPixel(x, y);

				// 파란색 채널 값으로 흑백 판단
				
				blue = p & 0xff;
				blue = blue * 0x1;
				if (blue > 0x7f) {
					resultstr = resultstr + "○";
				} else {
					resultstr = resultstr + "●";
				}

				// 8픽셀마다 1바이트로 묶는다 (앞 픽셀이 상위 비트)
				if ((x + 1) % 8 == 0) {
				
					unit = 0;
					for (int i = x - 7; i < x + 1; i++) {
						switch (i % 8) {
						case 0:
							unit = unit + (128 * dotcheck(resultstr.substring(i,
									i + 1)));
							break;
						case 1:
							unit = unit + (64 * dotcheck(resultstr.substring(
									i, i + 1)));
							break;
						case 2:
							unit = unit + (32 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 3:
							unit = unit + (16 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 4:
							unit = unit + (8 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 5:
							unit = unit + (4 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 6:
							unit = unit + (2 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						case 7:
							unit = unit + (1 * dotcheck(resultstr
									.substring(i, i + 1)));
							break;
						}
					}

					input[cnt] = unit;
					
					cnt++;
				}
			}
		}

		// Out 배열 생성 및 복사.
		cnt = 0;
		int[] resultout = new int[1024];
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 16; x++) {
				// XOR with 255 flips all 8 bits, for example 0x80 becomes 0x7F.
				resultout[cnt] =( input[y * 16 + x]^255);
				cnt++;
			}
		}

		return int2byte(resultout);
	}

	/**
	 * Keeps only the low 8 bits of each value, so 255 becomes (byte) -1.
	 */
	public static byte[] int2byte(int[] src) {
		int srcLength = src.length;
		byte[] dst = new byte[srcLength];

		for (int i = 0; i < srcLength; i++) {
			dst[i] = (byte) (src[i] & 0xff);
		}
		return dst;
	}

	/**
	 * Returns 1 only for "○"; any other string gives 0.
	 */
	public static int dotcheck(String buff) {
		if (buff.equals("○")) {
			return 1;

		} else {
			return 0;

		}
	}
	
	public static String toHexString(byte[] ba) {
	    StringBuffer sb = new StringBuffer();
	    for(int x = 0; x < ba.length; ++x) {
	        // Adding 0x100 forces three hex digits and dropping the first keeps two with a leading
	        // zero, for example 0x0A gives "10a", then "0a".
	        String s = Integer.toHexString(0x100 + (ba[x] & 0xff)).substring(1);
	        sb.append(s);
	    }
	    return sb.toString();
	}


}
