/*
 * Stand-in for pi4j's native library (wiringPi) on machines without a
 * Raspberry Pi: only the three PWM calls that the GPIO bundle makes, each
 * printing its call. Pin states and PWM values are kept by pi4j's simulated
 * platform (-Dpi4j.platform=simulated). On a real Pi neither this library nor
 * the two flags are used.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_pi4j_wiringpi_Gpio_pwmSetMode(JNIEnv *env, jclass cls, jint mode)
{
    printf("wiringPi stand-in: pwmSetMode(%d)\n", (int) mode);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_pi4j_wiringpi_Gpio_pwmSetRange(JNIEnv *env, jclass cls, jint range)
{
    printf("wiringPi stand-in: pwmSetRange(%d)\n", (int) range);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_pi4j_wiringpi_Gpio_pwmSetClock(JNIEnv *env, jclass cls, jint divisor)
{
    printf("wiringPi stand-in: pwmSetClock(%d)\n", (int) divisor);
    fflush(stdout);
}
