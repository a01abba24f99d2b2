package uhf.api;

/**
 * Stand-in for the UHF9 reader library's lock request.
 */
public class Lock {
    public String password;
    public int FMB;
    public int filterData_len;
    public char[] filterData;
    public byte lData;
}
