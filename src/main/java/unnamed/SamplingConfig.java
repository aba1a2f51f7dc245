/*
 * Message type with one shared default instance, registered with GeneratedMessage when the class
 * loads. The static setters store a field and set its bit in the presence mask zzd. getPolicy
 * falls back to a default instance when its field is unset.
 */
package unnamed;

// Field names are resolved reflectively by the message schema.
public final class SamplingConfig extends GeneratedMessage implements MessageLite {
    private static final SamplingConfig SAMPLING_CONFIG_INSTANCE;
    private int zze;
    private BaseConfig zzg;
    private ConfigSettings zzh;
    private RateConfig zzj;
    private GainConfig zzk;
    private FilterConfig zzl;
    private LimitConfig zzm;
    private WindowConfig zzn;
    private int zzf = 1000;
    private ProtoList zzi = GeneratedMessage.emptyProtobufList();
    private ProtoList zzo = GeneratedMessage.emptyProtobufList();
    private int zzd;

    static {
        SamplingConfig samplingConfig = new SamplingConfig();
        SAMPLING_CONFIG_INSTANCE = samplingConfig;
        GeneratedMessage.registerDefaultInstance(SamplingConfig.class, samplingConfig);
    }

    public static SamplingConfig getDefaultInstance() {
        return SAMPLING_CONFIG_INSTANCE;
    }

    public static SamplingConfig getInstance() {
        return SAMPLING_CONFIG_INSTANCE;
    }

    public static void setSampleRate(SamplingConfig samplingConfig, ConfigEntry configEntry) {
        // Stores the entry's number and sets bit value 1 in zzd.
        samplingConfig.zze = configEntry.getNumber();
        samplingConfig.zzd |= 1;
    }

    public static void setPolicy(SamplingConfig samplingConfig, ConfigSettings configSettings) {
        // getClass throws NullPointerException on null before anything is stored, so zzh and bit
        // value 8 are set only for a real object.
        configSettings.getClass();
        samplingConfig.zzh = configSettings;
        samplingConfig.zzd |= 8;
    }

    @Override
    public final Object dynamicMethod(int dynamicMethodIndex, Object arg0, Object arg1) {
        switch (dynamicMethodIndex - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessage.newMessageInfo(SAMPLING_CONFIG_INSTANCE, "", new Object[]{"", "", ConfigEntryVerifier.instance, "", ProtoEnumChecker.instance, "", "", "", EntryItem.class, "", "", "", "", "", "", ExtraItem.class});
            case 3:
                return new SamplingConfig();
            case 4:
                return new SamplingConfigBuilder(null);
            case 5:
                return SAMPLING_CONFIG_INSTANCE;
            default:
                return null;
        }
    }

    public final ConfigSettings getPolicy() {
        // An unset zzh reads as the ConfigSettings default instance, so callers never get null.
        ConfigSettings defaultInstance = this.zzh;
        return defaultInstance == null ? ConfigSettings.getDefaultInstance() : defaultInstance;
    }
}
