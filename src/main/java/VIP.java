import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of the VIP list with the status last seen by /whois.
 */
public class VIP {
    private String name; // VIPs name
    private String rank; // VIPs rank
    private String status; // their status (last received from the /whois check)
    private String baccount;//what the vip list has for the name, just in the instance
    						//that they've different names that should be kept but show the same in game
    private long lastUpdate; // last time an update was received for this VIP
                                // (milliseconds after 01/01/1970)
    private Date lastOnline; // the last time the VIP was seen online
    private boolean isOnline;
    
    /**
     * Statuses that mean the VIP was not seen, so lastOnline is not moved; compared ignoring case
     * after trimming.
     */
    private final String offline = "Offline";
    private final String errcheck = "Error Checking Status";
    // format of the lastOnline date
    private final String dateFormat = "yyyy.MM.dd 'at' HH:mm:ss";

    public VIP(String Name, String Rank, String Status, String BAccount,boolean isonline) {
        name = Name;
        rank = Rank;
        status = Status;
        baccount = BAccount;
        // A new VIP counts as updated at creation time.
        lastUpdate = System.currentTimeMillis();
        lastOnline = null;
        isOnline = isonline;
    }

    public String getName() {
        return name;
    }

    public String getRank() {
        return rank;
    }

    public String getStatus() {
        return status;
    }
    public String getBAccount() {
        return baccount;
    }
    //sets the status, the online flag and the update time
    public void setStatus(String Status,boolean online) {
        // An empty or all-blank status throws StringIndexOutOfBoundsException at charAt(0).
        Status = Status.trim();
        if (!(Status.equalsIgnoreCase(offline) || Status
                .equalsIgnoreCase(errcheck)))
            lastOnline = new Date();
        lastUpdate = System.currentTimeMillis();
        // Capitalises only the first letter, e.g. " in game" becomes "In game".
        status = Status.toUpperCase().charAt(0) + Status.substring(1);
        isOnline = online;
    }
    
    // returns the last time that this VIP was last checked for (in unix
    // seconds)
    public long getlastUpdate() {
        // Milliseconds to whole seconds, e.g. 1300000000999 gives 1300000000.
        return lastUpdate / 1000;
    }

    // returns the last time the VIP was seen online (in the format of
    // dateFormat)
    public String getLastOnline() {
        try {
            SimpleDateFormat dF = new SimpleDateFormat(dateFormat);
            return dF.format(lastOnline);
        } catch (NullPointerException e1) {
            return "Unknown";
        }
    }

    /**
     * Overwrites lastOnline even when parsing fails: null if nothing parsed, a date from the
     * leading part if only part parsed.
     */
    public boolean setLastOnline(String formattedDate) {

        ParsePosition pp = new ParsePosition(0);

        SimpleDateFormat tester = new SimpleDateFormat(dateFormat);
        // A null formattedDate throws NullPointerException.
        lastOnline = tester.parse(formattedDate, pp);

        // true only if the whole string was parsed
        if (lastOnline != null && pp.getIndex() == formattedDate.length())
            return true;
        else
            return false;
    }

    public String toString() {
        // Fields joined with "::::".
        return (name + "::::" + rank + "::::" + status + "::::"+baccount+"::::" + this.getlastUpdate() + "::::" + this
                .getLastOnline());
    }

    /**
     * Equality is by name ignoring case; a non-VIP argument throws ClassCastException. hashCode is
     * not overridden, so hash-based collections won't treat equal VIPs as equal.
     */
    public boolean equals(Object other) {
        if (this.name.equalsIgnoreCase(((VIP) other).getName()))
            return true;
        else
            return false;
    }
    public boolean getOnline() {
    	return isOnline;
    }
}
