/*
 * Holds a named watch face layout: an ordered list of GlanceLayer objects, a background colour and
 * an optional base64 custom image. It round-trips through JSON and builds two payloads for the
 * watch. saveToArray packs each layer's bytes under its list position plus one. getFormatString
 * joins the layers' format strings under the same keys and ends with the background colour.
 * loadFromArray goes the other way, turning a byte-encoded layout with its initialiser and name
 * strings into JSON, and main uses it to print three built-in layouts.
 */
package uk.co.lannovia.pebbleglance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlanceLayout {
	
	/**
	 * List order matters, because each layer's index plus one is its key in both watch payloads.
	 */
	public ArrayList<GlanceLayer> al;
	public String name = "New Layout";
	public String customimageb64; 
	public int bg = 192;
	boolean hasCustomImage = false;
	boolean isFake = false;
	public String bg_name = "GColorBlack";
	public int bg_argb = 0xff000000;
	
	/**
	 * Prints JSON for three built-in layouts. In each comma list the first entry is the layout
	 * name, and later entries are layer names indexed by layer id.
	 */
	public static void main(String args[]){
		GlanceLayout gl = new GlanceLayout();
		JSONObject jso;
		byte T_WTXTTEMP = 1;
		byte T_WTEMP = 2;
		byte T_WTXT = 3;
		byte T_MAILC = 4;
		byte T_SMSC = 5;
		byte T_CALLC = 6;
		byte T_BATTC =7;
		byte T_CSTART =8;
		byte T_CEVT = 9;
		byte T_BMPW = 10;
		
		
		byte[] SmartTimeLayout = new byte[]{11, 1, 2, 0, 0, (byte) 0x90, 44, 2, 1, 10, 2, 0, 2, 2, 0, 35, (byte) 0x90, 30, 2, 1, 7, 2, 0, 3, 3, 0, 65, 72, 55, 2, T_BMPW, 4, 1, 72, 65, 80, 60, 2, 1, 11, 2, T_WTEMP, 5, 1, 0, 111, (byte) 0x90, 30, 2, 1, 4, 2, T_WTXT, 6, 3, 3, 63, (byte) 0x90, 3, 0, 0, 7, 3, 0, (byte) 0x84, (byte) 0x90, 43, 0, 0, 8, 1, 8, (byte) 0x82, 30, 30, 2, 0, 6, 2, T_MAILC, 9, 1, 50, (byte) 0x82, 30, 30, 2, 0, 6, 2, T_SMSC, 10, 1, 88, (byte) 0x82, 30, 30, 2, 1, 6, 2, T_CALLC, 11, 1, 112, 126, 30, 30, 2, 1, 6, 2, T_BATTC};
		String STInitString = "1%2|2%a, %b %d|6105|7106";
		String STNames = "SmartTime,Time,Date,WeatherIcon,Temperature,WeatherText,Line,SmartTimeImage,UnreadMail,UnreadSMS,UnreadPhone,PhoneBattery";
		jso = gl.loadFromArray(SmartTimeLayout,STInitString,STNames);
		System.out.println("SmartTime");
		System.out.println(jso);
		
		byte[] SmartCalLayout = new byte[]{10, 1, 2, 0, 0, (byte) 0x90, 44, 2, 1, 10, 2, 0, 2, 2, 0, 35, (byte) 0x90, 30, 2, 1, 7, 2, 0, 3, 1, 0, 65, (byte) 0x90, 30, 2, 1, 6, 2, T_CSTART, 4, 1, 0, 95, (byte) 0x90, 30, 2, 1, 5, 2, T_CEVT, 5, 3, 3, 67, (byte) 0x90, 3, 0, 0, 6, 3, 0, (byte) 0x84, (byte) 0x90, 43, 0, 0, 7, 1, 8, (byte) 0x82, 30, 30, 2, 0, 6, 2, T_MAILC, 8, 1, 50, (byte) 0x82, 30, 30, 2, 0, 6, 2, T_SMSC, 9, 1, 88, (byte) 0x82, 30, 30, 2, 1, 6, 2, T_CALLC, 10, 1, 112, 126, 30, 30, 2, 1, 6, 2, T_BATTC};
		String STCINITSTRING = "1%2|2%a, %b %d|5105|6106";
		String STCNames = "SmartCal,Time,Date,CalStart,CalEnd,Line,SmartTimeImage,UnreadMail,UnreadSMS,UnreadPhone,PhoneBattery";
		jso = gl.loadFromArray(SmartCalLayout,STCINITSTRING,STCNames);
		System.out.println("SmartCal");
		System.out.println(jso);

	
		byte[] BigWeather = new byte[]{5, 1, 1, 0, 0, (byte) 0x90, -(byte)88, 0, 1, 1, 0, 0, 2, 2, 0, 10, (byte) 0x90, 50, 2, // time
				1, 10, 2, 0, 3, 2, 0, 50, (byte) 0x90, 30, 2, 1, 7, 2, 0, 4, 1, 0, -(byte)121, (byte) 0x90, 50, 2, 1, 5, 2, T_WTXTTEMP, 5, 3, 0, 83, (byte) 0x90, 60,0,T_BMPW};  // weather icon
		String BWINIT = "2%2|3%a, %b %d";
		String BWNames = "BigWeather,Background,Time,Date,Weather,WeatherIcon";
		jso  = gl.loadFromArray(BigWeather,BWINIT,BWNames);
		System.out.println("BigWeather");
		System.out.println(jso);
		

	}
	
	/**
	 * init runs first because fromJSON appends to al.
	 */
	public GlanceLayout(JSONObject jso) throws JSONException{
		init();
		fromJSON(jso);
	}

	public GlanceLayout(String string) {
		name = string;
		init();
	}

	public GlanceLayout(){
		init();
	}
	
	void init(){
		al = new ArrayList<GlanceLayer>();
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * layers_len, not the array's length, sets how many layers are read, so a count above the
	 * array size throws JSONException. Layers are appended to whatever al already holds.
	 */
	public void fromJSON(JSONObject jso) throws JSONException{
		isFake = false;
		name = jso.getString("name");
		JSONArray layers = jso.getJSONArray("layers");
		int layers_len = jso.getInt("layers_len");		
		// A missing hascustom reads as false and a missing customimageb64 as "".
		hasCustomImage = jso.optBoolean("hascustom");
		customimageb64 = jso.optString("customimageb64");
		// without a colour name, fall back to black
		bg_name = jso.optString("bg_name");
		if(bg_name.isEmpty()){
			bg_name = "GColorBlack";bg=192;bg_argb=0xff000000;
		} else {
			bg = jso.optInt("bg");		
			bg_argb = jso.optInt("bg_argb");				
		}

		
		for(int i = 0;i<layers_len;i++){
			al.add(new GlanceLayer(layers.getJSONObject(i)));
		}				
	}


	public JSONObject toJSON() throws JSONException{
		JSONObject out = new JSONObject();
		out.put("name", name);
		JSONArray jsa = new JSONArray();
		for(int i = 0;i<al.size();i++){
			// Fake layers are left out and layers_len counts only what was written, so fromJSON
			// reads back exactly the stored layers.
			if(!al.get(i).isFake){
				jsa.put(al.get(i).toJSON());
			}

		}
		out.put("layers_len",jsa.length());
		out.put("layers",jsa);
		out.put("hascustom",hasCustomImage);
		out.put("customimageb64",customimageb64);
		out.put("bg",bg);
		out.put("bg_name",bg_name);
		out.put("bg_argb",bg_argb);
		return out;
	}
	
	byte[] saveToArray(int wv) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The count byte is al.size()+1, with fake layers counted, while only non-fake layers are
		// written. Example: two real layers give 3, then 1 with the first layer's bytes, then 2
		// with the second's.
		int s = al.size()+1;
		out.write((byte)s);  //numlayers
		for(int i = 0;i<al.size();i++){
			if(!al.get(i).isFake){
			  out.write(i+1);			
			  out.write(al.get(i).toByteArray(wv));
			}
	
		}
		
		return out.toByteArray();

	}

	
	/**
	 * Anything that fails, such as a layer id past the end of the names list, prints a stack trace
	 * and returns null.
	 */
	JSONObject loadFromArray(byte[] input_array,String init,String names){
		try {
			// init = "1|1Temp, %Tc|2D $v, %v"
			HashMap<Integer,String>  initialisers= new HashMap<Integer,String>();
			// Each element's first character minus 48 is its layer id and the rest is its format,
			// so "3abc" maps id 3 to "abc". Empty elements are skipped, a later duplicate id
			// replaces the earlier one, and only single-character ids fit.
			String init_elements[] = init.split("\\|");
			String s,is;
			int id;
			for(String t: init_elements){
				s = t;
				if(s.length()!=0){
					id = s.charAt(0)-48;
					is = s.substring(1);
					System.err.println(s+"/"+(id)+"="+is);				
					initialisers.put(id,is);	
				}
				
			}
			String[] namesA=null;
			if(names != null){
				namesA = names.split(",");
			}

			// The bytes are a count, then for each layer id, type+1, x, y, w and h. Text and clock
			// layers add bg, fg, font+1, align and topic, image layers add align and topic, and
			// other types add nothing. read returns -1 once the array runs out, so short input
			// gives -1 fields instead of an error.
			ByteArrayInputStream in = new ByteArrayInputStream(input_array);
			// The layout is built in a fresh object, so this object's layers and name are left
			// unchanged.
			GlanceLayout layout = new GlanceLayout();
			int len = in.read();
			for(int i=0;i<len;i++){
				GlanceLayer l = new GlanceLayer();
			  l.id=in.read();
			  l.type=in.read()-1;
			  l.x=in.read();
			  l.y = in.read();
			  l.w = in.read();
			  l.h =  in.read();
			 System.err.print(l.id+","+l.type+","+l.x+","+l.y+","+l.w+","+l.h+",");
			  
			  if((l.type == 0) || (l.type == 1)){
			  	l.bg = in.read();
					l.fg = in.read();
					l.font=in.read()-1;
					l.align = in.read();
					l.topic = in.read();
					System.err.println(l.bg+","+l.fg+","+l.font+","+l.align+","+l.topic);
			  }
		  	if(l.type == 2){
		    	l.align =in.read();
		    	l.topic = in.read();
		    	System.err.println(l.align+","+l.topic);
		    }
		  	
		  	 
		  	String il = initialisers.get(l.id);
		  	if(il!=null){
		  		l.format=il;
		  	}
		  	
		  	if(namesA != null){
		  		l.name = namesA[l.id];	
		  	}
		  	layout.al.add(l);
			}		
			// namesA[0] names the layout, just as namesA[id] named each layer above.
			if(namesA != null){
			 	layout.name = namesA[0];	
			 } else {
				 layout.name = "FromByteArray";
			 }
			return layout.toJSON();
			
		} catch (Exception e){
			e.printStackTrace();
			
		}
		return null;
	}
	
	
	/**
	 * Each non-fake layer with a non-blank format adds its key character, the format and "|", and
	 * "~", bg as three digits and "|" end the string. Example: one layer at index 0 with format
	 * "%H" and bg 192 gives "1%H|~192|".
	 */
	String getFormatString(int watchv) {
		StringBuffer out = new StringBuffer();
		for(int i=0;i<al.size();i++){
			if(!al.get(i).isFake){
			 String f = al.get(i).format;
			 if(f != null && !(f.trim().equals(""))){
			 		// From watch version 99, an image layer's numeric format below 900 is replaced
			 		// by GlanceMain.OWtoResource's result. A non-numeric format fails parseInt and
			 		// is kept as it is.
			 		if(watchv>=99 && al.get(i).type == 2){
			 			try {
			 				int im = Integer.parseInt(f.trim());
			 				if(im <900){
			 					im = GlanceMain.OWtoResource(im);
			 				}
			 				Log.d("GlanceLayout","Mapping image id to resource "+f+" -> "+im);
			 				f = ""+im;
			 			} catch (Exception e) {
			 			
			 			}
			 		}
			 		
			 		// Watch versions below 108 get "N/A" in place of %h5 and %h6, and other %h
			 		// codes are left as they are.
			 		if(watchv<108 && f.contains("%h")){
			 			Log.d("GlanceLayout","Health filtering out h5 and h6 for older Glance old f="+f);
			 			f = f.replaceAll("%h5","N/A").replaceAll("%h6","N/A");
			 			Log.d("GlanceLayout","Health filtering out h5 and h6 for older Glance new f="+f);
			 		}
			 	
				// The key is '0'+i+1, with i counting fake layers too, so index 0 gives '1' and
				// matches the id saveToArray writes. Index 9 and above give characters past '9'.
				out.append((char)(i+48+1));
				out.append(f);
				out.append("|");		
			 }
			} 
		}
		// %03d pads bg to three digits, so 0 gives "000" and 192 stays "192".
		String c_bg_col_s = String.format("%03d", bg);
		out.append('~');
		out.append(c_bg_col_s);
		out.append("|");
		return out.toString();
	}
	
}
