package co.garlador.garlador;

/**
 * Gives SharingManager the referral code of each new share and the newest share.
 */
interface ShareStore {
    Share getLatest();

    ReferralCode nextReferralCode();
}
