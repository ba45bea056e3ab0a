package models;

/**
 * A row of a sheet list (request 120): the letter units (code, name, path, lockState) and the
 * phonics units (name, subtitle, image, state). A state of 0 or less is locked.
 */
public class UnitInfo {
    public int id;
    public String code = "";
    public String name = "";
    public String subtitle = "";
    public String path = "";
    public String rotateWordImage = "";
    public int lockState;
    public int state;
}
