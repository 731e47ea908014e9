/*
 * Lists the service types, each with a lowercase code and a series (ss, sss, us or rs), and
 * answers series and pairing questions by comparing those fields or constant identities.
 * getSs1Type and getSs2Type map a type to its numbered sibling by rebuilding the code. getName
 * gives the constant name that ImfFileUtil uses as a timestamp file name.
 */
package com.caltelix.aviation.esb.client.commons;

import org.apache.commons.lang.StringUtils;

public enum ImfServiceType {
    FSS("fss", "ss"),
    FSS1("fss1", "ss"),
    FSS2("fss2", "ss"),
    BSS("bss", "ss"),
    BSS1("bss1", "ss"),
    BSS2("bss2", "ss"),
    RSS("rss", "ss"),
    RSS1("rss1", "ss"),
    RSS2("rss2", "ss"),
    GSS("gss", "ss"),
    GSS1("gss1", "ss"),
    GSS2("gss2", "ss"),
    /**
     * SSS2 has a series of its own, so the ss series checks are false for it, while isSs2 and
     * isSss2 count it.
     */
    SSS2("sss2", "sss"),
    FUS("fus", "us"),
    RUS("rus", "us"),
    GUS("gus", "us"),
    FRS("frs", "rs");

    private String type = null;
    private String typeSeries = null;

    ImfServiceType(String type, String typeSeries) {
        this.type = type;
        this.typeSeries = typeSeries;
    }

    public String getName() {
        return this.name();
    }

    public static boolean isRsSeries(ImfServiceType serviceType) {
        return StringUtils.equalsIgnoreCase(serviceType.typeSeries, "rs");
    }

    public static boolean isUsSeries(ImfServiceType serviceType) {
        return StringUtils.equalsIgnoreCase(serviceType.typeSeries, "us");
    }

    public static boolean isSsSeries(ImfServiceType serviceType) {
        return StringUtils.equalsIgnoreCase(serviceType.typeSeries, "ss");
    }

    public static boolean isSss2(ImfServiceType serviceType) {
        return serviceType == ImfServiceType.SSS2;
    }

    public static boolean isSs1(ImfServiceType serviceType) {
        return serviceType == ImfServiceType.FSS1 || serviceType == ImfServiceType.BSS1 || serviceType == ImfServiceType.RSS1 || serviceType == ImfServiceType.GSS1;
    }

    public static boolean isSs2(ImfServiceType serviceType) {
        return serviceType == ImfServiceType.FSS2 || serviceType == ImfServiceType.BSS2 || serviceType == ImfServiceType.RSS2 || serviceType == ImfServiceType.GSS2 || serviceType == ImfServiceType.SSS2;
    }

    public ImfServiceType getSs1Type() {
        // Keeps the first three letters and appends 1: FSS2 ('fss2') gives 'fss1', so the result
        // is FSS1. A type with no matching code, such as SSS2 ('sss1') or FUS, gives null.
        String ss1 = StringUtils.substring(this.type, 0, 3) + "1";
        ImfServiceType[] types = ImfServiceType.values();

        for (ImfServiceType st : types) {
            if (StringUtils.equalsIgnoreCase(st.type, ss1)) {
                return st;
            }
        }
        return null;
    }

    public ImfServiceType getSs2Type() {
        // Does the same rebuild with 2: BSS gives BSS2, SSS2 maps to itself, and us and rs types
        // give null.
        String ss2 = StringUtils.substring(this.type, 0, 3) + "2";
        ImfServiceType[] types = ImfServiceType.values();

        for (ImfServiceType st : types) {
            if (StringUtils.equalsIgnoreCase(st.type, ss2)) {
                return st;
            }
        }
        return null;
    }

    public boolean isSsType() {
        // The comparison is case-sensitive, but every series is lowercase, so it agrees with
        // isSsSeries.
        if (typeSeries.equals("ss")) {
            return true;
        }
        return false;
    }

    public boolean isSss2Type() {
        if (type.equals("sss2")) {
            return true;
        }
        return false;
    }

    public boolean isRsType() {
        if (typeSeries.equals("rs")) {
            return true;
        }
        return false;
    }

    public boolean isUsType() {
        if (typeSeries.equals("us")) {
            return true;
        }
        return false;
    }

    public String getSeries() {
        return this.typeSeries;
    }
}
