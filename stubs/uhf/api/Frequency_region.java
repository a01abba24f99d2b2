package uhf.api;

/**
 * Stand-in for the UHF9 reader library's region record.
 */
public class Frequency_region {
    public int com_type;
    public int save;
    public int region;

    public Frequency_region(int com_type, int save, int region) {
        this.com_type = com_type;
        this.save = save;
        this.region = region;
    }
}
