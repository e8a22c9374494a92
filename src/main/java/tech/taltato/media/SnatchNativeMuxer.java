package tech.taltato.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/*
 * Combines separately downloaded video and audio tracks
 * into an MP4 or WebM container with MediaMuxer.
 */
public class SnatchNativeMuxer {

    private static final String TAG = "SNATCH_MUXER";

    /**
     * Returns true after both tracks are written. Returns false for a bad video input, an
     * unsupported codec pair or a mux error. When the audio file or either track is missing, it
     * returns the result of moving or copying the video file to the output.
     */
    public static boolean mux(Context context, File videoFile, File audioFile, File outputFile) {
        if (videoFile == null || !videoFile.exists() || videoFile.length() == 0) {
            Log.e(TAG, "Invalid video input file");
            return false;
        }
        
        if (audioFile == null || !audioFile.exists() || audioFile.length() == 0) {
            Log.w(TAG, "Audio missing, preserving video track directly");
            return safeFileCopy(videoFile, outputFile);
        }

        MediaMuxer muxer = null;
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;

        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoFile.getAbsolutePath());

            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioFile.getAbsolutePath());

            int videoTrackIndex = -1;
            // Only the first track with a video MIME type is used; the audio loop below does the
            // same for audio.
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    videoTrackIndex = i;
                    break;
                }
            }

            int audioTrackIndex = -1;
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }

            if (videoTrackIndex == -1 || audioTrackIndex == -1) {
                Log.w(TAG, "Missing track (video=" + videoTrackIndex + ", audio=" + audioTrackIndex + "), falling back to safe copy");
                return safeFileCopy(videoFile, outputFile);
            }

            videoExtractor.selectTrack(videoTrackIndex);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);

            audioExtractor.selectTrack(audioTrackIndex);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);

            String videoMime = videoFormat.getString(MediaFormat.KEY_MIME);
            String audioMime = audioFormat.getString(MediaFormat.KEY_MIME);
            Log.d(TAG, "▶ Muxing Streams: Video MIME=" + videoMime + " | Audio MIME=" + audioMime);

            // Uses substring matches on the MIME string. For example, "video/x-vnd.on2.vp9"
            // matches "vp9" and "audio/mp4a-latm" matches "mp4a".
            boolean isVp9Video = videoMime != null && (videoMime.contains("vp9") || videoMime.contains("vp8") || videoMime.contains("webm"));
            boolean isAacAudio = audioMime != null && (audioMime.contains("mp4a") || audioMime.contains("aac") || audioMime.contains("mp4a-latm"));

            // VP9 video + AAC audio cannot be muxed together by MediaMuxer on Android.
            if (isVp9Video && isAacAudio) {
                Log.e(TAG, "INCOMPATIBLE CODEC PAIR: VP9 video + AAC audio cannot be muxed on Android. " +
                      "Video=" + videoMime + " Audio=" + audioMime + ". Fix stream selection first.");
                return false;
            }

            int outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            // WebM is chosen for VP8/VP9 video, which MPEG-4 does not take; H.264 or AV1 video goes
            // to MPEG-4 with either AAC or Opus/Vorbis audio, as WebM does not take that video.
            if (isVp9Video) {
                outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM;
                Log.d(TAG, "▶ Selected MUXER_OUTPUT_WEBM container for VP8/VP9 video");
            } else {
                Log.d(TAG, "▶ Selected MUXER_OUTPUT_MPEG_4 container for AV1/H264+AAC stream (VidMate standard)");
            }

            // Any earlier output is removed before the muxer writes to the path.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            muxer = new MediaMuxer(outputFile.getAbsolutePath(), outputFormat);

            // Both tracks must be added before start(); samples can be written only after it.
            int muxerVideoTrack = muxer.addTrack(videoFormat);
            int muxerAudioTrack = muxer.addTrack(audioFormat);

            muxer.start();

            // 2 MB sample buffer
            ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            long lastVideoPts = -1;
            while (true) {
                buffer.clear();
                int sampleSize = videoExtractor.readSampleData(buffer, 0);
                if (sampleSize < 0) {
                    break;
                }
                long pts = videoExtractor.getSampleTime();
                // A missing or repeated time becomes the previous time plus 1000 µs. Example: times
                // 0, 33366, 33366 are written as 0, 33366, 34366. An unknown first time becomes
                // -1 + 1000 = 999. Earlier times are kept: B-frames come in decode order.
                if (pts < 0) pts = lastVideoPts + 1000;
                if (pts == lastVideoPts) pts = lastVideoPts + 1000;
                lastVideoPts = pts;

                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                bufferInfo.presentationTimeUs = pts;
                // The extractor's sync flag carries over as the key-frame flag.
                bufferInfo.flags = videoExtractor.getSampleFlags();
                
                // The whole video track is written first, then the whole audio track.
                muxer.writeSampleData(muxerVideoTrack, buffer, bufferInfo);
                videoExtractor.advance();
            }

            long lastAudioPts = -1;
            while (true) {
                buffer.clear();
                int sampleSize = audioExtractor.readSampleData(buffer, 0);
                if (sampleSize < 0) {
                    break;
                }
                long pts = audioExtractor.getSampleTime();
                if (pts < 0) pts = lastAudioPts + 1000;
                if (pts <= lastAudioPts) pts = lastAudioPts + 1000;
                lastAudioPts = pts;

                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                bufferInfo.presentationTimeUs = pts;
                bufferInfo.flags = audioExtractor.getSampleFlags();

                muxer.writeSampleData(muxerAudioTrack, buffer, bufferInfo);
                audioExtractor.advance();
            }

            // stop() finalizes the container; if it throws, the output is broken.
            muxer.stop();

            Log.d(TAG, "✅ Fast Stream Mux succeeded: " + outputFile.getAbsolutePath() + " (" + outputFile.length() + " bytes)");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Hardware mux failed (" + e.getMessage() + ") — video=" + videoFile.length() + "b audio=" + audioFile.length() + "b. NOT saving mute video (VidMate standard).");
            // No fallback copy here, so a video without audio is never saved.
            return false;
        } finally {
            // After a failed write, stop() is tried here, and release() runs even when that stop
            // throws. muxer is still null on the early copy and codec-rejection paths.
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception e) {
                    // Ignore: already stopped, or nothing to finalize
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (videoExtractor != null) {
                try {
                    videoExtractor.release();
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (audioExtractor != null) {
                try {
                    audioExtractor.release();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Moves or copies the video file to the destination when there is nothing to mux.
     */
    private static boolean safeFileCopy(File source, File destination) {
        try {
            if (destination.exists()) {
                destination.delete();
            }
            // Rename to save time and memory
            if (source.renameTo(destination)) {
                return true;
            }
            
            // Fallback to streaming copy
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(destination);
                 FileChannel inChannel = in.getChannel();
                 FileChannel outChannel = out.getChannel()) {
                // One transferTo call may move fewer bytes than asked, so it repeats until done.
                long size = inChannel.size();
                long done = 0;
                long moved;
                while (done < size && (moved = inChannel.transferTo(done, size - done, outChannel)) > 0) {
                    done += moved;
                }
            }
            // The copy counts as successful only if the destination exists and is non-empty.
            return destination.exists() && destination.length() > 0;
        } catch (Exception e) {
            Log.e(TAG, "Safe file copy failed: " + e.getMessage());
            return false;
        }
    }
}
