/*
 * Describes one element of a watch face layout: its position, size, colours, font, alignment,
 * topic and format string. It converts the element to and from JSON and to a compact byte form for
 * the watch. toByteArray chooses between two byte encodings by watch app version. fromJSON
 * upgrades stored data that lacks colour names from the old three-value colour codes to the newer
 * values with names and ARGB.
 */
package uk.co.lannovia.pebbleglance;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class GlanceLayer {
	
	/**
	 * type selects the kinds named in getTypeString: 0 text, 1 clock, 2 image, 3 invert, 4 analog,
	 * and any other value shows as "Unk".
	 */
	public int id,type,x,y,h,w,bg,fg,font,align,topic,image;
	public String format;
	public String name;
	/**
	 * GlanceLayout skips fake layers when saving, and toString shows only their name.
	 */
	boolean isFake;
	public String bg_name; // "GColorBlack"
	public int bg_argb;
	public String fg_name;
	public int fg_argb;
	
	
	
	public GlanceLayer(){
		id=0;type=0;x=0;y=0;h=15;
		w=144;bg=192;fg=255;
		this.font=0;align=0;topic=0;
		image=0;
		this.format="";
		this.name=null;
		this.isFake=false;
		this.bg_name="GColorBlack";
		this.bg_argb=0xff000000;
		this.fg_name="GColorWhite";
		this.fg_argb=0xffffffff;
		name = "New Layer";
	}
	
	public GlanceLayer(String string) {
		this();
		this.name=string;
	}

	public GlanceLayer(JSONObject jso) throws JSONException {
		this();
		fromJSON(jso);
	}

	public void makeTextLayer(int x, int y, int h, int w, int bg, int fg, int font, int align, int topic) {
			
	}

	/*
	 * wv is the watch app version; above 95 the layer is sent
	 * with the newer colour values, otherwise with the old ones.
	 * */
	public byte[] toByteArray(int wv) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// This is the newer encoding, and every field is cut to its low 8 bits. Example: a text
		// layer at x 0, y 10, w 144, h 30 gives 1,0,10,144,30, then bg, fg, font+1, align and the
		// topic id, ten bytes in all. Invert layers stop after the five header bytes.
		if(wv>95){
			if(type == 2){
				Log.d("GlanceLayer","PebbleTime - forcing image type to 100");
				out.write(100); // force image type id
			} else {
				// The cast applies to type before the +1, and write keeps only the low 8 bits of
				// the sum.
				out.write((byte)this.type+1);							
			}
			
		  out.write((byte)this.x);
		  out.write((byte)this.y);
		  out.write((byte)this.w);
	  	out.write((byte)this.h);
	  	
	  	if((type == 0) || (type == 1)){
		    out.write((byte)bg);
	  		out.write((byte)fg);	
	  		out.write((byte)(font+1)); // vitally important! cos old pbl
	  		
	  	}
	  	if(type == 0){
	  		out.write((byte)(align));
	  	  out.write(GlanceScreenMakerActivity.getTextTopicID(this.topic));
	  	}
	  	if(type == 1){
	  		out.write((byte)this.align);
	  		out.write(0);
	  	}
	  	if(type == 2){
	  		out.write((byte)this.align);
	    	out.write((byte)this.topic);
	    }
    		
	    if(type == 2){
	      out.write((byte)bg);
	 	    out.write((byte)fg);	
	    }
    		
	    // Analog layers get their colours, fg first, only from version 98; below that they send
	    // only the header.
	    if((wv >= 98) && (type == 4)){ // analog
				out.write((byte) fg);
				out.write((byte)bg);
			}

	    return out.toByteArray();   
			
		} else {
		
		// In the old encoding colours go through convertToOldGcol, and clock and image layers both
		// send align and the raw topic.
		out.write((byte)this.type+1);
    	out.write((byte)this.x);
    	out.write((byte)this.y);
    	out.write((byte)this.w);
    	out.write((byte)this.h);
    	if((type == 0) || (type == 1)){
    		out.write((byte)convertToOldGcol(bg));
    		out.write((byte)convertToOldGcol(fg));	
    		out.write((byte)(font+1)); // vitally important! cos old pbl	
    	}
    	if(type == 0){
    		out.write((byte)(align));
    	  out.write(GlanceScreenMakerActivity.getTextTopicID(this.topic));
    	}
    	if((type == 1) || (type == 2)){
    		out.write((byte)this.align);
    	  out.write((byte)this.topic);
    	}
    	return out.toByteArray();		
		}
	}

	/**
	 * 0 becomes 2 and 255 becomes 1, and any other value, such as 192, becomes 0.
	 */
	int convertToOldGcol(int newcol) {
		int out = 0; // black
		if(newcol==0) out = 2; // clear
		if(newcol==255) out = 1; // white
 		return out;
	}

	@Override
	public String toString() {
		if(isFake){
			return name;
		} 
		return name+" : "+ getTypeString();
		
	}

	public String getTypeString() {
		String s = "Unk";
		switch(type){
		case 0: s="Text";break;
		case 1: s="Clock";break;
		case 2: s="Image";break;
		case 3: s="Invert";break;
		case 4: s="Analog";break;
		
		}
		return s;
	}

	public JSONObject toJSON() throws JSONException{
		JSONObject jso = new JSONObject();
		jso.put("id", id);
		jso.put("x", x);
		jso.put("y",y);
		jso.put("h",h);
		jso.put("w",w);
		jso.put("bg",bg);
		jso.put("fg",fg);
		jso.put("font",font);
		jso.put("align",align);
		jso.put("topic",topic);
		jso.put("name",name);
		jso.put("format",format);
		jso.put("type",type);
		jso.put("image",image);
		jso.put("fg_argb",fg_argb);
		jso.put("fg_name",fg_name);
		jso.put("bg_argb",bg_argb);
		jso.put("bg_name",bg_name);
		
		return jso;
	}

	/**
	 * Every key except the colour names and ARGB values is required, since getInt and getString
	 * throw JSONException when one is missing.
	 */
	public void fromJSON(JSONObject jso) throws JSONException {
		id=jso.getInt("id");
		x=jso.getInt("x");
		y=jso.getInt("y");
		h=jso.getInt("h");
		w=jso.getInt("w");
		bg=jso.getInt("bg");
		fg=jso.getInt("fg");
		font=jso.getInt("font");;
		align=jso.getInt("align");
		topic=jso.getInt("topic");
		name=jso.getString("name");
		format=jso.getString("format");
		type=jso.getInt("type");
		image=jso.getInt("image");
		
		// without a colour name, convert the old colour values
		fg_name=jso.optString("fg_name");
		// optString returns "" for a missing key, which marks data saved without colour names. Old
		// codes 1, 0 and 2 become 255 white, 192 black and 0 clear. The clear case runs last so
		// its new 0 is not read again as old black. Any other value is kept, with an empty name.
		if(fg_name.isEmpty()){
			if(type == 2) fg = 1; // image layer fg defaults to white
			if(fg==1) {fg_name = "GColorWhite";fg = 0xff;fg_argb=0xffffffff;}			
			if(fg==0) {fg = 192;fg_name= "GColorBlack";fg_argb=0xff000000;}
			if(fg==2) {fg_name= "GColorClear";fg_argb=0x00000000;fg = 0;}				
			
		} else {
			// A missing fg_argb reads as 0; the same holds for bg_argb below.
			fg_argb = jso.optInt("fg_argb");		
			
		}
		
		bg_name=jso.optString("bg_name");
		if(bg_name.isEmpty()){
			if(type == 2) bg = 0; // image layer bg defaults to black
			if(bg==1) {bg_name = "GColorWhite";bg = 0xff;bg_argb=0xffffffff;}			
			if(bg==0) {bg_name= "GColorBlack";bg_argb=0xff000000;bg = 192;}
			if(bg==2) {bg_name= "GColorClear";bg_argb=0x00000000;bg = 0;}
		} else {
			bg_argb = jso.optInt("bg_argb");		
		}

		
	}


}
