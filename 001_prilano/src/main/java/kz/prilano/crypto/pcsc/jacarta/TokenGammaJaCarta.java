package kz.prilano.crypto.pcsc.jacarta;

import kz.prilano.crypto.pcsc.AppletToken;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

/**
 * Токен JaCarta (и eToken) с апплетом GAMMA. Подпись карта отдаёт двумя половинами, каждая в
 * обратном порядке байт; ECGOST3410Signer переставляет их обратно.
 */
public class TokenGammaJaCarta extends AppletToken {
    // Proprietary (unregistered, category F) AID: F0 "GAMMAJC".
    private static final byte[] AID = {(byte) 0xF0, 0x47, 0x41, 0x4D, 0x4D, 0x41, 0x4A, 0x43};

    public TokenGammaJaCarta(String reader) throws CardException {
        super(reader, AID);
    }

    public ResponceCard selectApplet() throws CardException {
        return select();
    }
}
