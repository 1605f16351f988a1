// native-lib: the display phone's frame buffers, shared by DisplayViewActivity, the delay view,
// PreviewActivity, the preview view and Save.
//
// normal buffer:  complete frames in arrival order; once the display shows one, the front frame
//                 is the view top (the frame on screen now).
// preview buffer: the frames the display has shown, the last `delay` of them by pts, numbered
//                 1..N by AddSequenceNumberPreview for the preview and Save.
//
// A movie packet is big-endian: seq (8) pts (8) flags (4) frame size (4) chunk offset (4) chunk.
#include <jni.h>

#include <cstdint>
#include <cstring>
#include <deque>
#include <mutex>
#include <vector>

namespace {

const int HEADER_SIZE = 28;
const int32_t FLAG_KEY_FRAME = 1;

struct Frame {
    int64_t seq = 0;
    int64_t pts = 0;
    int32_t flags = 0;
    int64_t num = 0;    // 1..N in the preview buffer once numbered
    std::vector<uint8_t> data;
};

std::mutex mtx;

std::deque<Frame> normal_buffer;
bool has_view_top = false;

Frame partial;                  // the frame whose chunks are arriving
bool partial_active = false;
int64_t partial_received = 0;
int64_t last_started_seq = 0;

std::deque<Frame> preview_buffer;
int64_t seq_num_max = 0;
size_t preview_cursor = 0;
size_t save_cursor = 0;

bool stop_flag = false;
bool stop_flag_preview = false;

int64_t readBig(const uint8_t *p, int bytes) {
    int64_t value = 0;
    for (int i = 0; i < bytes; i++) value = (value << 8) | p[i];
    return value;
}

void writeBig(JNIEnv *env, jbyteArray array, int64_t value) {
    jbyte bytes[8];
    for (int i = 7; i >= 0; i--) {
        bytes[i] = (jbyte) (value & 0xFF);
        value >>= 8;
    }
    env->SetByteArrayRegion(array, 0, 8, bytes);
}

void setLong(JNIEnv *env, jlongArray array, int64_t value) {
    jlong v = value;
    env->SetLongArrayRegion(array, 0, 1, &v);
}

void setInt(JNIEnv *env, jintArray array, int32_t value) {
    jint v = value;
    env->SetIntArrayRegion(array, 0, 1, &v);
}

void copyOut(JNIEnv *env, jbyteArray data, const Frame &frame, size_t skip) {
    env->SetByteArrayRegion(data, 0, (jsize) (frame.data.size() - skip), (const jbyte *) frame.data.data() + skip);
}

//region normal buffer
void insert(JNIEnv *env, jbyteArray tmpData, jint encodedSize) {
    if (encodedSize < HEADER_SIZE) return;
    std::vector<uint8_t> packet(encodedSize);
    env->GetByteArrayRegion(tmpData, 0, encodedSize, (jbyte *) packet.data());
    int64_t seq = readBig(&packet[0], 8);
    int64_t pts = readBig(&packet[8], 8);
    int32_t flags = (int32_t) readBig(&packet[16], 4);
    int64_t total = readBig(&packet[20], 4);
    int64_t offset = readBig(&packet[24], 4);
    int64_t length = encodedSize - HEADER_SIZE;
    if (offset < 0 || offset + length > total) return;

    std::lock_guard<std::mutex> lock(mtx);
    if (seq > last_started_seq) {
        // a chunk of a newer frame: an unfinished older frame is dropped
        partial = Frame();
        partial.seq = seq;
        partial.pts = pts;
        partial.flags = flags;
        partial.data.assign(total, 0);
        partial_received = 0;
        partial_active = true;
        last_started_seq = seq;
    } else if (seq < last_started_seq || !partial_active) {
        return;
    }
    memcpy(partial.data.data() + offset, &packet[HEADER_SIZE], length);
    partial_received += length;
    if (partial_received >= total) {
        normal_buffer.push_back(std::move(partial));
        partial = Frame();
        partial_active = false;
    }
}

// The frame after the view top, once the newest frame is more than `delay` later than it, becomes
// the view top and is appended to the preview buffer, so the buffer spans more than the delay.
// Returns its size, or 0 when none is due.
jint ejectDelay(JNIEnv *env, jbyteArray data, jlong delay, jlongArray out_seq, jintArray out_flag,
                jlongArray out_pts) {
    std::lock_guard<std::mutex> lock(mtx);
    size_t next = has_view_top ? 1 : 0;
    if (normal_buffer.size() <= next) return 0;
    if (normal_buffer.back().pts - normal_buffer[next].pts <= delay) return 0;
    if (has_view_top) normal_buffer.pop_front();
    has_view_top = true;
    const Frame &frame = normal_buffer.front();
    copyOut(env, data, frame, 0);
    setLong(env, out_seq, frame.seq);
    setInt(env, out_flag, frame.flags);
    setLong(env, out_pts, frame.pts);

    preview_buffer.push_back(frame);
    while (preview_buffer.back().pts - preview_buffer.front().pts > delay) {
        preview_buffer.pop_front();
    }
    return (jint) frame.data.size();
}

void getPtsByte(JNIEnv *env, jbyteArray buffer, bool head) {
    std::lock_guard<std::mutex> lock(mtx);
    int64_t pts = 0;
    if (!normal_buffer.empty()) pts = head ? normal_buffer.front().pts : normal_buffer.back().pts;
    writeBig(env, buffer, pts);
}

void deleteNormalBuffer() {
    std::lock_guard<std::mutex> lock(mtx);
    normal_buffer.clear();
    has_view_top = false;
    partial = Frame();
    partial_active = false;
    last_started_seq = 0;
}
//endregion

//region preview buffer
void deleteNormalBufferPreview() {
    std::lock_guard<std::mutex> lock(mtx);
    preview_buffer.clear();
    seq_num_max = 0;
    preview_cursor = 0;
    save_cursor = 0;
}

// Gives the preview frames 1..N in order from the cursor. Returns the size, 0 after frame N.
jint ejectPreview(JNIEnv *env, jbyteArray data, jlongArray out_seq_num_max, jlongArray out_seq_num_now,
                  jintArray out_flag, jlongArray out_pts) {
    std::lock_guard<std::mutex> lock(mtx);
    setLong(env, out_seq_num_max, seq_num_max);
    if ((int64_t) preview_cursor >= seq_num_max) return 0;
    const Frame &frame = preview_buffer[preview_cursor++];
    copyOut(env, data, frame, 0);
    setLong(env, out_seq_num_now, frame.num);
    setInt(env, out_flag, frame.flags);
    setLong(env, out_pts, frame.pts);
    return (jint) frame.data.size();
}

// Moves the preview cursor to the last key frame at or before frame n.
void setSeekBarCursor(jlong n) {
    std::lock_guard<std::mutex> lock(mtx);
    size_t cursor = 0;
    for (size_t i = 0; i < (size_t) seq_num_max && preview_buffer[i].num <= n; i++) {
        if (preview_buffer[i].flags & FLAG_KEY_FRAME) cursor = i;
    }
    preview_cursor = cursor;
}

// Save's walk over frames 1..N: key frames lose their leading SPS/PPS (csd_total_len bytes), frame
// N has finish_flag set, and the call after it returns 0.
jint ejectSave(JNIEnv *env, jbyteArray data, jbyteArray udpSeq_num_byte, jlongArray out_seq_num_max,
               jlongArray out_seq_num_now, jintArray out_flag, jintArray out_offset, jbyteArray out_pts_byte,
               jintArray out_size, jint csd_total_len, jintArray finish_flag) {
    std::lock_guard<std::mutex> lock(mtx);
    setLong(env, out_seq_num_max, seq_num_max);
    if ((int64_t) save_cursor >= seq_num_max) return 0;
    const Frame &frame = preview_buffer[save_cursor++];
    size_t skip = 0;
    if ((frame.flags & FLAG_KEY_FRAME) && csd_total_len > 0) {
        skip = (size_t) csd_total_len < frame.data.size() ? csd_total_len : frame.data.size();
    }
    copyOut(env, data, frame, skip);
    writeBig(env, udpSeq_num_byte, frame.seq);
    setLong(env, out_seq_num_now, frame.num);
    setInt(env, out_flag, frame.flags);
    setInt(env, out_offset, 0);
    writeBig(env, out_pts_byte, frame.pts);
    setInt(env, out_size, (int32_t) (frame.data.size() - skip));
    setInt(env, finish_flag, frame.num == seq_num_max ? 1 : 0);
    return (jint) (frame.data.size() - skip);
}
//endregion

}  // namespace

#define JNI(cls, name) JNIEXPORT JNICALL Java_com_gartavel_remotedelaycamera2_##cls##_##name
#define VIEW(cls, name) JNIEXPORT JNICALL Java_com_gartavel_remotedelaycamera2_audiovideosample_##cls##_##name

extern "C" {

//region DisplayViewActivity
void JNI(DisplayViewActivity, Insert)(JNIEnv *env, jobject, jbyteArray tmpData, jint encodedSize) {
    insert(env, tmpData, encodedSize);
}

void JNI(DisplayViewActivity, GetHeadPtsByte)(JNIEnv *env, jobject, jbyteArray buffer) {
    getPtsByte(env, buffer, true);
}

void JNI(DisplayViewActivity, GetTailPtsByte)(JNIEnv *env, jobject, jbyteArray buffer) {
    getPtsByte(env, buffer, false);
}

jboolean JNI(DisplayViewActivity, getStopFlag)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    return stop_flag;
}

void JNI(DisplayViewActivity, SetStopFlag)(JNIEnv *, jobject, jboolean flag) {
    std::lock_guard<std::mutex> lock(mtx);
    stop_flag = flag;
}

void JNI(DisplayViewActivity, SetStopFlagPreview)(JNIEnv *, jobject, jboolean flag) {
    std::lock_guard<std::mutex> lock(mtx);
    stop_flag_preview = flag;
}

jint JNI(DisplayViewActivity, GetSeqNumViewTop)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    return has_view_top && !normal_buffer.empty() ? (jint) normal_buffer.front().seq : 0;
}

void JNI(DisplayViewActivity, RemoveToStartIframePreview)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    while (!preview_buffer.empty() && !(preview_buffer.front().flags & FLAG_KEY_FRAME)) {
        preview_buffer.pop_front();
    }
}

void JNI(DisplayViewActivity, AddSequenceNumberPreview)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    int64_t num = 0;
    for (Frame &frame : preview_buffer) frame.num = ++num;
    seq_num_max = num;
    preview_cursor = 0;
    save_cursor = 0;
}

void JNI(DisplayViewActivity, DeleteNormalBuffer)(JNIEnv *, jobject) {
    deleteNormalBuffer();
}

void JNI(DisplayViewActivity, DeleteNormalBufferPreview)(JNIEnv *, jobject) {
    deleteNormalBufferPreview();
}
//endregion

//region PreviewActivity
void JNI(PreviewActivity, DeleteNormalBuffer)(JNIEnv *, jobject) {
    deleteNormalBuffer();
}

void JNI(PreviewActivity, DeleteNormalBufferPreview)(JNIEnv *, jobject) {
    deleteNormalBufferPreview();
}

void JNI(PreviewActivity, SetStopFlag)(JNIEnv *env, jobject obj, jboolean flag) {
    Java_com_gartavel_remotedelaycamera2_DisplayViewActivity_SetStopFlag(env, obj, flag);
}

void JNI(PreviewActivity, SetStopFlagPreview)(JNIEnv *env, jobject obj, jboolean flag) {
    Java_com_gartavel_remotedelaycamera2_DisplayViewActivity_SetStopFlagPreview(env, obj, flag);
}
//endregion

//region Save
jint JNI(Save, Eject)(JNIEnv *env, jobject, jbyteArray data, jbyteArray udpSeq_num_byte, jlongArray seq_num_max,
                      jlongArray seq_num_now, jintArray out_flag, jintArray out_offset, jbyteArray out_pts_byte,
                      jintArray out_size, jint csd_total_len, jintArray finish_flag) {
    return ejectSave(env, data, udpSeq_num_byte, seq_num_max, seq_num_now, out_flag, out_offset, out_pts_byte,
                     out_size, csd_total_len, finish_flag);
}
//endregion

//region GLSurfaceDelayView
jint VIEW(GLSurfaceDelayView, EjectDelay)(JNIEnv *env, jobject, jbyteArray data, jlong delay, jlongArray out_seq,
                                          jintArray out_flag, jlongArray out_pts) {
    return ejectDelay(env, data, delay, out_seq, out_flag, out_pts);
}

jboolean VIEW(GLSurfaceDelayView, getStopFlag)(JNIEnv *env, jobject obj) {
    return Java_com_gartavel_remotedelaycamera2_DisplayViewActivity_getStopFlag(env, obj);
}
//endregion

//region GLSurfacePreviewView
jint VIEW(GLSurfacePreviewView, EjectPreview)(JNIEnv *env, jobject, jbyteArray data, jlongArray seq_num_max,
                                              jlongArray seq_num_now, jintArray out_flag, jlongArray out_pts) {
    return ejectPreview(env, data, seq_num_max, seq_num_now, out_flag, out_pts);
}

void VIEW(GLSurfacePreviewView, SetSeekBarCursor)(JNIEnv *, jobject, jlong n) {
    setSeekBarCursor(n);
}

jboolean VIEW(GLSurfacePreviewView, getStopFlagPreview)(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(mtx);
    return stop_flag_preview;
}
//endregion

}
