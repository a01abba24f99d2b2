package uhf.api;

/**
 * Stand-in for the UHF9 reader library's firmware version record.
 */
public class Ware {
    public int com_type;
    public int major_version;
    public int minor_version;
    public int revision_version;

    public Ware(int com_type, int major_version, int minor_version, int revision_version) {
        this.com_type = com_type;
        this.major_version = major_version;
        this.minor_version = minor_version;
        this.revision_version = revision_version;
    }
}
