package com.dranoto.smartlife.sdk.lift;

public final class LiftFrameEncoder {
    //encode MAC address and floor number, return lift broadcast data (null if the input is invalid)
    public static byte[] encode(String mac, int floor) {
        String[] macf = mac.split(":");
        if (macf.length != 6 || floor <= 0) return null;
        // Octets and floor are bit-inverted: "AA" becomes 0x55, floor 3 becomes 0xFC.
        byte[] frame = new byte[10];
        frame[0] = Const.DEV_TYPE_APP;
        frame[1] = 8;
        frame[2] = Const.LIFT_PROTOCOL_VERSION_1;
        for (int i = 0; i < 6; i++) {
            int p;
            try {
                p = Integer.parseInt(macf[i], 16);
            } catch (NumberFormatException e) {
                return null;
            }
            frame[i + 3] = (byte) ~p;//mac address
        }
        // Floors above 255 keep only their low byte.
        frame[9] = (byte) ~floor;//floor
        return frame;
    }


}
