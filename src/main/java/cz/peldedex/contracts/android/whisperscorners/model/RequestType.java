/*
 * Enumerates fifteen request kinds, one constant per operation, such as LOGIN or REPORT_WHISP.
 */
package cz.peldedex.contracts.android.whisperscorners.model;

public enum RequestType {
    LOGIN, NEW_CORNER, GET_CORNERS, FORGOTTEN_PASSWORD, GET_CORNER, POST_NEW_WHISP, POST_WHISP_REPLY, ADD_CORNER_TO_FAVORITES,
    REMOVE_CORNER_FROM_FAVORITES, FEEDBACK, REPORT_CORNER, REPORT_WHISP, UNLOCK_CORNER, SPONSOR_CORNER, REGISTER
}
