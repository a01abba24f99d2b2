package uhf.api;

/**
 * Stand-in for the UHF9 reader library's power record (read and write power).
 */
public class Power {
    public int com_type;
    public int loop;
    public int read;
    public int write;
}
