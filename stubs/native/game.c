/*
 * Stand-in for the game's native C++ side, which can't be had here. It implements the JNI
 * callbacks of com.galdazo.firebase and, for each call, prints one line through Java's
 * System.out: the method's name and every argument in order, e.g.
 * "JNIPairBridge3StartPvp(b, 1, a, 0)".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

/* types holds one letter an argument: s for jstring, d for jint, f for jfloat. */
static void print_call(JNIEnv *env, const char *name, const char *types, ...)
{
    char *line = NULL;
    size_t size = 0;
    FILE *out = open_memstream(&line, &size);
    va_list args;
    va_start(args, types);
    fprintf(out, "%s(", name);
    for (const char *type = types; *type; type++) {
        if (type != types)
            fputs(", ", out);
        if (*type == 'd') {
            fprintf(out, "%d", va_arg(args, jint));
        } else if (*type == 'f') {
            fprintf(out, "%g", va_arg(args, double));
        } else {
            jstring text = va_arg(args, jstring);
            const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
            fputs(chars, out);
            if (text)
                (*env)->ReleaseStringUTFChars(env, text, chars);
        }
    }
    va_end(args);
    fputc(')', out);
    fclose(out);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject stream = (*env)->GetStaticObjectField(env, system, out_field);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, stream, println, (*env)->NewStringUTF(env, line));
    free(line);
}

#define PAIR(name) JNIEXPORT void JNICALL Java_com_galdazo_firebase_PairHelper3Handler_##name
#define PLAY(name) JNIEXPORT void JNICALL Java_com_galdazo_firebase_PlayHelper3Handler_##name
#define PREPARE(name) JNIEXPORT void JNICALL Java_com_galdazo_firebase_PrepareHelperHandler_##name

PAIR(JNIPairBridge3StartPvp)(JNIEnv *env, jclass c, jstring instance_id, jint is_success, jstring game_id, jint is_new)
{
    print_call(env, "JNIPairBridge3StartPvp", "sdsd", instance_id, is_success, game_id, is_new);
}

PAIR(JNIPairBridge3StopPvp)(JNIEnv *env, jclass c, jstring instance_id, jint is_success, jint is_stop)
{
    print_call(env, "JNIPairBridge3StopPvp", "sdd", instance_id, is_success, is_stop);
}

PAIR(JNIPairBridge3CreateDirect)(JNIEnv *env, jclass c, jstring instance_id, jint is_success, jstring game_id, jstring key)
{
    print_call(env, "JNIPairBridge3CreateDirect", "sdss", instance_id, is_success, game_id, key);
}

PAIR(JNIPairBridge3JoinDirect)(JNIEnv *env, jclass c, jstring instance_id, jint is_success, jint is_exist, jstring game_id)
{
    print_call(env, "JNIPairBridge3JoinDirect", "sdds", instance_id, is_success, is_exist, game_id);
}

PAIR(JNIPairBridge3CheckDirect)(JNIEnv *env, jclass c, jstring instance_id, jint is_success, jint is_exist)
{
    print_call(env, "JNIPairBridge3CheckDirect", "sdd", instance_id, is_success, is_exist);
}

PAIR(JNIPairBridge3StopDirect)(JNIEnv *env, jclass c, jstring instance_id, jint is_success, jint is_stop)
{
    print_call(env, "JNIPairBridge3StopDirect", "sdd", instance_id, is_success, is_stop);
}

PAIR(JNIPairBridge3ListenGame)(JNIEnv *env, jclass c, jstring instance_id, jstring json_data)
{
    print_call(env, "JNIPairBridge3ListenGame", "ss", instance_id, json_data);
}

PLAY(JNIPlayBridge3ListenTouch)(JNIEnv *env, jclass c, jstring instance_id, jfloat x, jfloat y)
{
    print_call(env, "JNIPlayBridge3ListenTouch", "sff", instance_id, (double) x, (double) y);
}

PLAY(JNIPlayBridge3ListenAction)(JNIEnv *env, jclass c, jstring instance_id, jstring user_id, jstring action, jint value)
{
    print_call(env, "JNIPlayBridge3ListenAction", "sssd", instance_id, user_id, action, value);
}

PREPARE(JNIPrepareBridgeListenGame)(JNIEnv *env, jclass c, jstring instance_id, jstring object_json)
{
    print_call(env, "JNIPrepareBridgeListenGame", "ss", instance_id, object_json);
}
