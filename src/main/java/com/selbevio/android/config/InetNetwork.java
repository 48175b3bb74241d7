package com.selbevio.android.config;

import com.selbevio.util.NonNullForAll;

import java.net.Inet4Address;
import java.net.InetAddress;

@NonNullForAll
public final class InetNetwork {

    private final InetAddress address;
    private final int mask;


    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    public static InetNetwork parse(String string) throws ParseException {
        int slashIndex = string.lastIndexOf('/');

        String unparsedMask = "";

        // -1 marks "no prefix given" and is replaced by the full length after the address type is
        // known.
        int mask = -1;

        if (slashIndex >= 0) {
            unparsedMask = string.substring(slashIndex + 1);
            try {
                mask = Integer.parseInt(unparsedMask, 10);
            } catch (NumberFormatException e) {
                throw new ParseException(Integer.class, unparsedMask);
            }
            string = string.substring(0, slashIndex);
        }

        InetAddress address = InetAddresses.parse(string);

        int defaultMask = (address instanceof Inet4Address) ? 32 : 128;
        // Checked before the default is applied; "::1/129" fails here, while "::1/128" passes.
        if (mask > defaultMask) {
            throw new ParseException(InetNetwork.class, unparsedMask, "Invalid network mask");
        }
        if (mask < 0) {
            mask = defaultMask;
        }

        return new InetNetwork(address, mask);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InetNetwork)) {
            return false;
        }

        InetNetwork other = (InetNetwork) obj;
        return address.equals(other.address) && mask == other.mask;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, keeping the two consistent.
        return address.hashCode() ^ mask;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + "/" + mask;
    }
}
