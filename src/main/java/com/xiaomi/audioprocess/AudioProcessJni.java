/*
 * Wraps a native audio processing library that is loaded when the class is first used. Instances
 * come only from Build, whose fields hold defaults (16000 Hz, one channel, with high-pass filter,
 * echo cancellation, comfort noise and limiter on). Its build() creates the native side, pushes
 * each setting in a fixed order and calls initial() last. Audio then goes through ProcessStream
 * and AnalyzeReverseStream, which are synchronized per instance, and release() frees the native
 * side. processAudioVolume is static and needs no instance.
 */
package com.xiaomi.audioprocess;

/**
 * 对音频处理的 native 接口进行jni封装，本类暂不做逻辑性处理
 *
 */
public class AudioProcessJni {

    static {
        // The library must be loaded before nativeInit, which runs once during class
        // initialization.
        System.loadLibrary("audio_process");
        nativeInit();
    }

    private static native void nativeInit();

    /**
     * Private so that Build.build is the only way to get an instance with its native state
     * configured.
     */
    private AudioProcessJni() {
    }

    /**
     * Static, so it can be called on PCM bytes without building a configured processor.
     */
    public static native void processAudioVolume(byte[] pcmRecord, int totalSamples, float volumePercentage);

    private native void setGainCompressionGainDb(int db);

    private native void setGainMode(int mode);

    private native void gainEnableLimiter(boolean enable);

    private native void setGainTargetLevelDbfs(int db);

    private native void enableGainControl(boolean enable);

    private native void aecEnableComfortNoise(boolean enable);

    private native void setAecRoutingMode(int mode);

    private native void enableHighPassFilter(boolean enable);

    private native void enableAec(boolean enable);

    private native void enableNoiseSuppression(boolean enable);

    private native void setNoiseSuppressionLevel(int level);

    private native void setChannels(int channel);

    private native void setSampleRate(int sampleRate);

    private native int initial();

    private native int create();

    public native void release();

    /**
     * Synchronized on the instance, so ProcessStream and AnalyzeReverseStream never run
     * concurrently on one processor.
     */
    public synchronized native int ProcessStream(byte[] audioFloatBuffer, int sampleRate, int channel, int keyDownDelay);

    public synchronized native int AnalyzeReverseStream(byte[] audioFloatBuffer, int sampleRate, int channel);

    private int nativeId;

    enum Level {kLow, kModerate, kHigh, kVeryHigh}

    /**
     * Mode and RoutingMode reach native code as ordinals, so their declaration order is part of
     * the native interface: kFixedDigital is 2 and kEarpiece is 1.
     */
    enum Mode {kAdaptiveAnalog, kAdaptiveDigital, kFixedDigital}

    enum RoutingMode {kQuietEarpieceOrHeadset, kEarpiece, kLoudEarpiece, kSpeakerphone, kLoudSpeakerphone}

    /**
     * 此类用于初始化各 参数
     */
    public static class Build {
        /**
         * Defaults that build() applies unless a setter overrides them.
         */
        int sampleRate = 16000;
        int channels = 1;
        boolean enableHighPassFilter = true;
        boolean enableAec = true;
        boolean aecEnableComfortNoise = true;
        RoutingMode aecRoutingMode = RoutingMode.kEarpiece;
        boolean enableNoiseSuppression = true;
        Level noiseSuppressionLevel = Level.kModerate;
        boolean enableGainControl = true;
        Mode gainMode = Mode.kFixedDigital;
        int gainTargetLevelDbfs = 0;
        int gainCompressionGainDb = 90;
        boolean gainEnableLimiter = true;

        public int getSampleRate() {
            return sampleRate;
        }

        /**
         * Each setter returns this so calls can be chained, e.g. new
         * Build().setSampleRate(8000).setChannels(2).build().
         */
        public Build setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public int getChannels() {
            return channels;
        }

        public Build setChannels(int channels) {
            this.channels = channels;
            return this;
        }

        public boolean isEnableHighPassFilter() {
            return enableHighPassFilter;
        }

        public Build setEnableHighPassFilter(boolean enableHighPassFilter) {
            this.enableHighPassFilter = enableHighPassFilter;
            return this;
        }

        public boolean isEnableAec() {
            return enableAec;
        }

        public Build setEnableAec(boolean enableAec) {
            this.enableAec = enableAec;
            return this;
        }

        public boolean isAecEnableComfortNoise() {
            return aecEnableComfortNoise;
        }

        public Build setAecEnableComfortNoise(boolean aecEnableComfortNoise) {
            this.aecEnableComfortNoise = aecEnableComfortNoise;
            return this;
        }

        public RoutingMode getAecRoutingMode() {
            return aecRoutingMode;
        }

        public Build setAecRoutingMode(RoutingMode aecRoutingMode) {
            this.aecRoutingMode = aecRoutingMode;
            return this;
        }

        public boolean isEnableNoiseSuppression() {
            return enableNoiseSuppression;
        }

        public Build setEnableNoiseSuppression(boolean enableNoiseSuppression) {
            this.enableNoiseSuppression = enableNoiseSuppression;
            return this;
        }

        public Level getNoiseSuppressionLevel() {
            return noiseSuppressionLevel;
        }

        public Build setNoiseSuppressionLevel(Level noiseSuppressionLevel) {
            this.noiseSuppressionLevel = noiseSuppressionLevel;
            return this;
        }

        public boolean isEnableGainControl() {
            return enableGainControl;
        }

        public Build setEnableGainControl(boolean enableGainControl) {
            this.enableGainControl = enableGainControl;
            return this;
        }

        public Mode getGainMode() {
            return gainMode;
        }

        public Build setGainMode(Mode gainMode) {
            this.gainMode = gainMode;
            return this;
        }

        public int getGainTargetLevelDbfs() {
            return gainTargetLevelDbfs;
        }

        public Build setGainTargetLevelDbfs(int gainTargetLevelDbfs) {
            this.gainTargetLevelDbfs = gainTargetLevelDbfs;
            return this;
        }

        public int getGainCompressionGainDb() {
            return gainCompressionGainDb;
        }

        public Build setGainCompressionGainDb(int gainCompressionGainDb) {
            this.gainCompressionGainDb = gainCompressionGainDb;
            return this;
        }

        public boolean isGainEnableLimiter() {
            return gainEnableLimiter;
        }

        public Build setGainEnableLimiter(boolean gainEnableLimiter) {
            this.gainEnableLimiter = gainEnableLimiter;
            return this;
        }

        /**
         * create() comes first so the setters have a native object to configure, and initial()
         * runs last, after every setting is in place.
         */
        public AudioProcessJni build() {
            AudioProcessJni instance = new AudioProcessJni();
            instance.create();
            instance.setSampleRate(sampleRate);
            instance.setChannels(channels);
            instance.enableHighPassFilter(enableHighPassFilter);
            instance.enableAec(enableAec);
            instance.aecEnableComfortNoise(aecEnableComfortNoise);
            // With the default kEarpiece, 1 is sent.
            instance.setAecRoutingMode(aecRoutingMode.ordinal());
            instance.enableNoiseSuppression(enableNoiseSuppression);
            // 噪声抑制等级与增益控制开关不传给 native
            instance.setGainMode(gainMode.ordinal());
            instance.setGainTargetLevelDbfs(gainTargetLevelDbfs);
            instance.setGainCompressionGainDb(gainCompressionGainDb);
            instance.gainEnableLimiter(gainEnableLimiter);
            instance.initial();
            return instance;
        }
    }
}
