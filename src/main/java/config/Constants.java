/*
 * Holds the fixed name of the Pictures subfolder for filtered photos.
 */
package config;

public class Constants {
    /** Folder under Pictures that receives the filtered copy of each photo. */
    public static final String saveFolder = "HDCamera Filtered";
}
