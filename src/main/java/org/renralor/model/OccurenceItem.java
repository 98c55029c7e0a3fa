/*
 * Carries one occurrence record as public final strings plus user and password values. The
 * constructor stores its arguments as given, except negative, which it turns into "1" or "0";
 * toString joins most fields into one labelled line.
 */
package org.renralor.model;

public class OccurenceItem {

    public final String localityid;
    public final String taxon;
    public final String date1;
    public final String source;
    public final String project;
    public final String date2;
    public final String status;
    public final String note;
    public final String schedanote;
    public final String schedacount;
    public final String herbarium;
    public final String biotope;
    public final String originalname;
    public final String originalmappedname;
    public final String abbrev;
    public final String abund;
    public final String authorrev;
    public final String authordet;
    public final String negative;
    public final String collectors;
    public final String user;
    public final String password;

    /**
     * Parameter order differs from the field order; for example abbrev and originalname come right
     * after taxon, so positional callers must follow this signature.
     */
    public OccurenceItem(String localityid, String taxon, String abbrev, String originalname,
            String originalmappedname, String date1, String date2, String source,
            String project, String note, String schedanote, String schedacount, String herbarium,
            String biotope, String abund, String authordet, String authorrev, String status,
            String negative, String collectors, String user, String password) {

        this.localityid = localityid;
        this.taxon = taxon;
        this.source = source;
        this.project = project;
        this.date2 = date2;
        this.date1 = date1;
        this.note = note;
        this.schedanote = schedanote;
        this.schedacount = schedacount;
        this.herbarium = herbarium;
        this.biotope = biotope;
        this.originalname = originalname;
        this.originalmappedname = originalmappedname;
        this.abbrev = abbrev;
        this.abund = abund;
        this.authorrev = authorrev;
        this.authordet = authordet;
        this.status = status;
        // Normalization runs during construction, so a null negative argument makes the
        // constructor throw NullPointerException.
        this.negative = getNegative(negative);
        this.user = user;
        this.password = password;        
        this.collectors = collectors;
    }

    @Override
    public String toString() {
        // Leaves out source, originalname, originalmappedname, schedanote and schedacount, and
        // includes the user and password values.
        return "localityid: " + this.localityid + "; taxon: " + this.taxon + "; abbrev: " + this.abbrev + "; date1: " + this.date1 + "; date2: " + this.date2 + "; project: " + this.project + "; note: " + this.note + "; herbarium: " + herbarium + "; biotope: " + this.biotope + "; abund: " + this.abund + "; authordet: " + this.authordet + "authrev" +this.authorrev + "; status: " + this.status + ": negative: " + this.negative + "; collectors: " + this.collectors+ " user: " + this.user + "; password: " + this.password;
    }

    /**
     * Compares case-insensitively: "true", "1", "a" and "ano" give "1", and every other label,
     * including "false", "0", "n", "ne" and unknown words, gives "0". For example "ANO" lowercases
     * to "ano" and maps to "1".
     */
    private String getNegative(String label) {
        switch (label.toLowerCase()) {
            case "true": return "1";
            case "false":  return "0";
            case "1": return "1";
            case "0":  return "0";
            case "a": return "1";
            case "n":  return "0";
            case "ano": return "1";
            case "ne": return "0";
            default:  return "0";
        }
    }
    
}
