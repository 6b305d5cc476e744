/*
 * Declares an empty callback type with no methods to implement.
 */
package kr.co.dravibex.callback;

public interface DravibexCallback {

}
