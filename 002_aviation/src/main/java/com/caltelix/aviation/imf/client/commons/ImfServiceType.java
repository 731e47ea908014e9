/*
 * Lists the service types, each with a lowercase code and a series (ss, sss, us or rs). It offers
 * tests by series or by numbered variant, plus lookups from a type to its sibling numbered 1 or 2.
 * The static valid* methods and the instance is* methods overlap in the series checks.
 */
package com.caltelix.aviation.imf.client.commons;

import org.apache.commons.lang.StringUtils;

public enum ImfServiceType {
	FSS("fss","ss"), FSS1("fss1","ss"), FSS2("fss2","ss"), 
	BSS("bss","ss"), BSS1("bss1","ss"), BSS2("bss2","ss"),
	RSS("rss","ss"), RSS1("rss1","ss"), RSS2("rss2","ss"),
	GSS("gss","ss"), GSS1("gss1","ss"), GSS2("gss2","ss"),
	SSS2("sss2","sss"),
	FUS("fus","us"), RUS("rus","us"),GUS("gus","us"),
	FRS("frs","rs");
	
	private String type = null;
	private String typeSeries = null;
	
	private ImfServiceType(String type,String typeSeries){
		this.type = type;
		this.typeSeries = typeSeries;
	}
	
	/**
	 * Returns the constant name, such as BSS1, not the lowercase code.
	 */
	public String getServiceTypeString(){
		return name();
	}
	
	public static boolean validRs(ImfServiceType serviceType) {
		return StringUtils.equalsIgnoreCase(serviceType.typeSeries,"rs");
	}

	public static boolean validUs(ImfServiceType serviceType) {
		return StringUtils.equalsIgnoreCase(serviceType.typeSeries,"us");
	}

	public static boolean validSs(ImfServiceType serviceType) {
		return StringUtils.equalsIgnoreCase(serviceType.typeSeries,"ss");
	}
	
	public static boolean validSss(ImfServiceType serviceType) {
		return serviceType == SSS2;
	}

	public static boolean validSs1(ImfServiceType serviceType) {
		return serviceType == FSS1 || serviceType == BSS1
				|| serviceType == RSS1 || serviceType == GSS1;
	}

	/**
	 * Includes SSS2 even though its series is sss, so validSs(SSS2) is false while validSs2(SSS2)
	 * is true.
	 */
	public static boolean validSs2(ImfServiceType serviceType) {
		return serviceType == FSS2 || serviceType == BSS2
				|| serviceType == RSS2 || serviceType == GSS2 || serviceType == SSS2;
	}
	
	public ImfServiceType getSs1(){
		// Keeps the first three letters of the code and appends 1: bss2 gives bss1, so BSS1. sss2
		// gives sss1 and fus gives fus1, which match no constant, so the result is null.
		String ss1 = StringUtils.substring(type, 0, 3)+1;
		for(ImfServiceType st : ImfServiceType.values()){
			if(StringUtils.equalsIgnoreCase(st.type, ss1)){
				return st;
			}
		}
		return null;
	}
	
	public ImfServiceType getSs2(){
		String ss2 = StringUtils.substring(type, 0, 3)+2;
		for(ImfServiceType st : ImfServiceType.values()){
			if(StringUtils.equalsIgnoreCase(st.type, ss2)){
				return st;
			}
		}
		return null;
	}
	
	public boolean isSsService(){
		if(this.typeSeries.equals("ss")){
			return true;
		}
		return false;
	}
	
	public boolean isSss2(){
		if(this.type.equals("sss2")){
			return true;
		}
		return false;
	}
	
	public boolean isRsService(){
		if(this.typeSeries.equals("rs")){
			return true;
		}
		return false;
	}
	
	public boolean isUsService(){
		if(this.typeSeries.equals("us")){
			return true;
		}
		return false;
	}
	
	public String getTypeSeries(){
		return this.typeSeries;
	}
}
