/*
 * Holds one group-code, code and value string triple, set once in the constructor and read through
 * getters; Serializable lets instances pass through Java serialization.
 */
package data.kicc;

import java.io.Serializable;

public class SettingDataStruct implements Serializable{
	String GCODE;
	String CODE;
	String VALUE;
	public SettingDataStruct(String gcode, String code, String value){
		this.GCODE = gcode;
		this.CODE = code;
		this.VALUE = value;
	}	
	public String getGCODE() {
		return GCODE;
	}
	
	public String getCODE() {
		return CODE;
	}
	
	public String getVALUE() {
		return VALUE;
	}
	@Override
	public String toString() {
		return "GCODE : "+this.GCODE+", CODE : "+this.CODE+", VALUE : "+this.VALUE;
	}
}
