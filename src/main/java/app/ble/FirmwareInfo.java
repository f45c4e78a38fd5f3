/*
 * Package-private holder for a firmware image header; imageId is always four bytes long.
 */
package app.ble;

/**
 * The header of a firmware image: version, length in words, image type and identify bytes.
 */
final class FirmwareInfo {
    short version;
    int length;
    int imageType;
    final byte[] imageId = new byte[4];
}
