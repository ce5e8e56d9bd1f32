/*
 * Holds one prescription's patient and payment details plus the list of medicines taken with it.
 * Set_Prescription_Data fills the fields and starts a new, empty medicine list, so it must run
 * before Set_TakeMedicine_Data, and calling it again discards medicines already added.
 */
package melvatec.pharmpay.co.kr.melvatec;

import java.util.ArrayList;

public class PrescriptionData {

    String  s_name;         //환자이름
    String  s_sex = "";     //성별, empty when the ID number is not 13 characters
    String  s_age;          //나이
    String  s_amt;          //결제금액
    String  s_time;
    String  s_number;       //결제번호
    String  s_day;
    String  s_receipt_key;  //영수증번호
    String  s_joomin;       //주민등록번호
    String  s_birthday;     //생년월일
    String  s_encoding_data;
    ArrayList<TakeMedicineData> tm_main_data;

    public void Set_Prescription_Data(String s_year, String time, String p_name, String p_joomin, String p_amt, String p_number, String p_receipt_key,String s_url){

        this.s_time         = time;
        this.s_name         = p_name;          //환자이름
        this.s_amt          = p_amt;           //결제금액
        this.s_number       = p_number;        //결제번호
        this.s_receipt_key  = p_receipt_key;   //영수증번호

        // Drops as many leading characters as the fixed prefix has, without checking that the URL
        // starts with it.
        this.s_encoding_data = s_url.substring(("http://medsvc1.example/IF/devicecheck.jsp?CRESA10/").length(),s_url.length()) ;
        // Only a 13-character ID fills sex, short ID, birthday and age; otherwise those keep their
        // prior values, with s_sex starting empty. The seventh character picks the century:
        // "0503154000000" gives sex "4", year 2005 and birthday "2005.03.15".
        if(p_joomin.length() == 13){
            this.s_sex      = p_joomin.substring(6,7);

            this.s_joomin   = p_joomin.substring(0,6);

            if(s_sex.equals("1")||s_sex.equals("2")){
                // The s_year argument is overwritten here, so the caller's value never reaches the
                // age calculation.
                s_year  = "19" + p_joomin.substring(0,2);
                this.s_birthday = "19"+this.s_joomin.substring(0,2)+"."+this.s_joomin.substring(2,4)+"."+this.s_joomin.substring(4,6);
            }else{
                s_year  = "20" + p_joomin.substring(0,2);
                this.s_birthday = "20"+this.s_joomin.substring(0,2)+"."+this.s_joomin.substring(2,4)+"."+this.s_joomin.substring(4,6);
            }
            int age = Utils.getAge(Integer.parseInt(s_year), Integer.parseInt(p_joomin.substring(2, 4)), Integer.parseInt(p_joomin.substring(4, 6)));
            this.s_age      = Integer.toString(age);
        }

        tm_main_data  = new ArrayList<TakeMedicineData>();

    }

    public void Set_TakeMedicine_Data(TakeMedicineData td){
        tm_main_data.add(td);
    }

}
