package com.selneria.jetaudio;

import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import java.util.HashMap;

import unnamed.Am3dPurchase;
import unnamed.Logger;
import unnamed.PermissionUtils;

/**
 * The sound options the player is sent (settings, sound-effect screens) and what Android does with
 * them on the player's audio session: X-Bass as BassBoost, X-Wide as Virtualizer, Reverb as an
 * auxiliary PresetReverb, AGC as LoudnessEnhancer, speed and pitch as PlaybackParams, balance and
 * mute as the player volume. "ExtSfx" 1 leaves the effects to the system's own. The licensed AM3D,
 * XTAL and BGV engines only keep their parameters; each gets its on-flag as far as its purchase
 * allows (applyLicensed).
 */
public class SoundEffects {
    /** The keys of the SFXCHANGE_ALL values, by slot (null: a slot the screen does not send). */
    public static final String[] SLOT_KEYS = {null, null, null, null, "Wide_Flag", "Wide_Depth",
            "XBass_Flag", "XBass_Depth", "Reverb_Flag", "Reverb_Depth", "Reverb_Mode", null, "XBass_Mode",
            "AGC_Flag", "AGC_Gain", null, "Pitch_Flag", "Pitch_Mode", "XWide_Mode"};
    /** The AM3DCHANGE values, in order. */
    public static final String[] AM3D_KEYS = {"AM3D_Bass_Flag", "AM3D_Bass_Depth", "AM3D_Treble_Flag",
            "AM3D_Treble_Depth", "AM3D_Wide_Flag", "AM3D_Wide_Depth", "AM3D_Volume_Flag", "AM3D_Bass_Mode",
            "AM3D_Treble_Mode", "AM3D_Wide_Mode"};

    public final HashMap<String, Integer> options = new HashMap<>();
    public final LicensedSfxEngine am3d = new LicensedSfxEngine("AM3D");
    public final LicensedSfxEngine xtal = new LicensedSfxEngine("XTAL");
    public final LicensedSfxEngine bgv = new LicensedSfxEngine("BGV");
    /** The free try of unbought BGV that its window offers: the first 30 seconds of each track. */
    public static final int BGV_TRY_MS = 30000;
    /** Volume while another app has ducking focus. */
    public float duck = 1f;

    private int session = 0;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private LoudnessEnhancer loudness;
    private PresetReverb reverb;

    public int get(String key, int def) {
        Integer value = options.get(key);
        return value != null ? value : def;
    }

    public void set(String key, int value) {
        if (key.equalsIgnoreCase("Mute")) key = "Mute";
        options.put(key, value);
        // the engines' on-flags: applyLicensed
        if (key.equals("AM3D_Flag") || key.equals("XTAL_Flag") || key.equals("BGV_Flag")) return;
        if (key.startsWith("AM3D")) am3d.setParam(key, value);
        if (key.startsWith("XTAL")) xtal.setParam(key, value);
        if (key.startsWith("BGV")) bgv.setParam(key, value);
    }

    /** A text parameter of a licensed engine (the BGV profile). */
    public void set(String key, String value) {
        if (key.startsWith("BGV")) bgv.setParam(key, value);
    }

    /**
     * The licensed engines' on-flags as far as their purchase allows: unbought, AM3D and XTAL stay
     * off and BGV plays the first BGV_TRY_MS of each track. The player must be prepared.
     */
    public void applyLicensed(MediaPlayer player) {
        am3d.setParam("AM3D_Flag", Am3dPurchase.isPurchased() ? get("AM3D_Flag", 0) : 0);
        xtal.setParam("XTAL_Flag", PermissionUtils.hasPurchase() ? get("XTAL_Flag", 0) : 0);
        boolean trying = player.getCurrentPosition() < BGV_TRY_MS;
        bgv.setParam("BGV_Flag", PermissionUtils.isPurchased() || trying ? get("BGV_Flag", 0) : 0);
    }

    public float getSpeed() {
        return get("speed_option", 100) / 100f;
    }

    /**
     * Attaches the effects to the player's session and sets them, and the volume, from the options.
     * The player must be prepared.
     */
    public void apply(MediaPlayer player) {
        int id = player.getAudioSessionId();
        boolean internal = get("ExtSfx", 0) == 0;
        if (id != session || !internal) release();
        session = id;
        applyVolume(player);
        applyLicensed(player);
        if (!internal) {
            player.attachAuxEffect(0);
            return;
        }
        try {
            if (bassBoost == null) bassBoost = new BassBoost(0, id);
            bassBoost.setStrength((short) (get("XBass_Depth", 50) * 10));
            bassBoost.setEnabled(get("XBass_Flag", 0) > 0);
        } catch (Exception e) {
            Logger.error("SFX: BassBoost: " + e);
        }
        try {
            if (virtualizer == null) virtualizer = new Virtualizer(0, id);
            virtualizer.setStrength((short) (get("Wide_Depth", 50) * 10));
            virtualizer.setEnabled(get("Wide_Flag", 0) > 0);
        } catch (Exception e) {
            Logger.error("SFX: Virtualizer: " + e);
        }
        try {
            if (loudness == null) loudness = new LoudnessEnhancer(id);
            loudness.setTargetGain(get("AGC_Gain", 50) * 10);
            loudness.setEnabled(get("AGC_Flag", 0) > 0);
        } catch (Exception e) {
            Logger.error("SFX: LoudnessEnhancer: " + e);
        }
        try {
            // An auxiliary effect lives on the output mix (session 0); the player sends to it.
            if (reverb == null) reverb = new PresetReverb(0, 0);
            boolean on = get("Reverb_Flag", 0) > 0;
            reverb.setPreset((short) Math.min(get("Reverb_Mode", 0) + 1, PresetReverb.PRESET_PLATE));
            reverb.setEnabled(on);
            player.attachAuxEffect(reverb.getId());
            player.setAuxEffectSendLevel(on ? get("Reverb_Depth", 50) / 100f : 0f);
        } catch (Exception e) {
            Logger.error("SFX: PresetReverb: " + e);
        }
    }

    /** Balance ("pan" -100..100), mute and ducking. */
    public void applyVolume(MediaPlayer player) {
        float volume = get("Mute", 0) > 0 ? 0f : duck;
        int pan = get("pan", 0);
        player.setVolume(volume * Math.min(1f, 1f - pan / 100f), volume * Math.min(1f, 1f + pan / 100f));
    }

    /**
     * Speed from "speed_option" (percent) and pitch from "Pitch_Mode" (semitones). Without pitch
     * correction the pitch follows the speed. Only for a playing player: on a paused one a speed
     * starts playback.
     */
    public void applyParams(MediaPlayer player) {
        if (Build.VERSION.SDK_INT < 23) return;
        float speed = getSpeed();
        double pitch = get("Pitch_Flag", 0) > 0 ? Math.pow(2, get("Pitch_Mode", 0) / 12.0) : 1.0;
        if (get("Pitch_Correction", 1) == 0) pitch *= speed;
        try {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed).setPitch((float) pitch));
        } catch (Exception e) {
            Logger.error("SFX: PlaybackParams: " + e);
        }
    }

    public void release() {
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        if (loudness != null) loudness.release();
        if (reverb != null) reverb.release();
        bassBoost = null;
        virtualizer = null;
        loudness = null;
        reverb = null;
    }
}
