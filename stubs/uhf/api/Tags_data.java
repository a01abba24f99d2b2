package uhf.api;

/**
 * Stand-in for the UHF9 reader library's tag memory request: a filter on the EPC, the bank, the
 * start word and word count, and the data, one byte a char.
 */
public class Tags_data {
    public String password;
    public int FMB;
    public int filterData_len;
    public char[] filterData;
    public int start_addr;
    public int data_len;
    public int mem_bank;
    public char[] data;
}
