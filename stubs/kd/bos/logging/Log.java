/*
 * Stand-in for the platform's Log; the code calls none of its members.
 */
package kd.bos.logging;

public interface Log {
}
