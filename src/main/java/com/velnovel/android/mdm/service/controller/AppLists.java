/*
 * Holds fixed package-name arrays that group apps into a media set, a combined media and VoIP set,
 * a short video set and a VoIP set. It also lists five network interface names for tethering and
 * provides a check for two special uids. The arrays are public static final, but final only fixes
 * the reference, so their elements stay writable and every reader shares the same instances. The
 * lists overlap: mediaSystemPackagesShort equals the first 19 entries of mediaSystemPackages, and
 * voipPackages shares one package with mediaSystemPackages.
 */
package com.velnovel.android.mdm.service.controller;

/**
 * Store the special cases we have for Apps, ie. Media App groupings, VoIP groups and tethering
 * interfaces.
 */

final class AppLists {

    // Media app packages.
    public static final String[] mediaAppPackages = new String[] {
        "com.google.android.youtube",
        "com.google.android.videos",
        "com.google.android.apps.maps",
        "com.google.android.street",
        "com.google.android.voicesearch",
        "com.google.android.apps.translate",
        "com.google.android.apps.listen",
        "com.sec.android.app.videoplayer",
        "air.WatchESPN",
        "net.flixster.android",
        "com.imdb.mobile",
        "com.fandango",
        "com.aol.mobile.moviefone",
        "com.netflix.mediaclient",
        "com.rhythmnewmedia.tvdotcom",
        "com.treemolabs.apps.cbsnews",
        "com.gotv.crackle.handset",
        "com.hulu.plus",
        "com.hulu.plus.jp",
        "com.HBO",
        "com.playon.playonapp",
        "com.orbnetworks.android.orblive",
        "com.orbnetworks.android.orblivefreenew",
        "com.gzero.filmon",
        "com.motorola.videoplayer",
        "com.google.android.gallery3d",
        "com.mobitv.client.tmobiletvhd",
        "com.mobitv.client.tmobiletv",
        "com.mobitv.tablet.tmobiletv",
        "com.mobitv.client.mobitv",
        "com.rdio.android.ui",
        "com.jangomobile.android",
        "com.grooveshark.android.v1",
        "com.rhapsody",
        "com.avaw.luklukpro",
        "com.pandora.android",
        "tunein.player",
        "radiotime.player",
        "com.slacker.radio",
        "com.android.DroidLivePlayer",
        "mediau_full.player",
        "net.uloops.android_full",
        "com.scannerradio",
        "com.audioaddict.di",
        "com.audioaddict.jr",
        "com.audioaddict.sky",
        "com.imbc.mini",
        "com.radioin",
        "com.stitcher.app",
        "com.airkast.espn",
        "com.spotify.mobile",
        "com.mog"
    };

    /**
     * Tethering links to monitor
     */
    public static final String[] tetheringInterfaces = new String[] {
        "usb0",
        "wl0.1",
        "wl0.2",
        "wl0.3",
        "wl0.4",
    };

    // Media system, media and VoIP app packages.
    public static final String[] mediaSystemPackages = new String[] {
        "system.media",
        "com.netflix.mediaclient",
        "com.google.android.youtube",
        "com.google.android.videos",
        "air.WatchESPN",
        "net.flixster.android",
        "com.imdb.mobile",
        "com.fandango",
        "com.aol.mobile.moviefone",
        "com.rhythmnewmedia.tvdotcom",
        "com.treemolabs.apps.cbsnews",
        "com.gotv.crackle.handset",
        "com.hulu.plus",
        "com.hulu.plus.jp",
        "com.HBO",
        "com.playon.playonapp",
        "com.orbnetworks.android.orblive",
        "com.orbnetworks.android.orblivefreenew",
        "com.gzero.filmon",
        "com.skype.raider",
        "com.vivox.bobsled",
        "com.bobsledmessaging.android",
        "com.rdio.android.ui",
        "com.jangomobile.android",
        "com.grooveshark.android.v1",
        "com.rhapsody",
        "com.avaw.luklukpro",
        "com.pandora.android",
        "tunein.player",
        "radiotime.player",
        "com.slacker.radio",
        "com.android.DroidLivePlayer",
        "mediau_full.player",
        "net.uloops.android_full",
        "com.scannerradio",
        "com.audioaddict.di",
        "com.audioaddict.jr",
        "com.audioaddict.sky",
        "com.imbc.mini",
        "com.radioin",
        "com.stitcher.app",
        "com.airkast.espn",
        "com.spotify.mobile",
        "com.mog",
        "com.google.android.apps.listen"
    };

    // Media system and video app packages.
    public static final String[] mediaSystemPackagesShort = new String[] {
        "system.media",
        "com.netflix.mediaclient",
        "com.google.android.youtube",
        "com.google.android.videos",
        "air.WatchESPN",
        "net.flixster.android",
        "com.imdb.mobile",
        "com.fandango",
        "com.aol.mobile.moviefone",
        "com.rhythmnewmedia.tvdotcom",
        "com.treemolabs.apps.cbsnews",
        "com.gotv.crackle.handset",
        "com.hulu.plus",
        "com.hulu.plus.jp",
        "com.HBO",
        "com.playon.playonapp",
        "com.orbnetworks.android.orblive",
        "com.orbnetworks.android.orblivefreenew",
        "com.gzero.filmon"
    };

    // VoIP app packages.
    public static final String[] voipPackages = new String[] {
        "com.skype.raider",
        "com.fring",
        "jp.naver.line.android",
        "com.sgiggle.production",
        "com.viber.voip",
        "com.kakao.talk",
        "com.oovoo",
        "es.tid.yarn",
        "com.google.android.talk"
    };

    /**
     * Matches exactly the uids 21005 and 21004; BaseController.getEffectiveUid uses it to report
     * both under 21004.
     */
    public static boolean isSpecialUid(int uid) {
        // Any other uid, including 0 or a negative value, gives false.
        return (uid == 21005 || uid == 21004);
    }

}
