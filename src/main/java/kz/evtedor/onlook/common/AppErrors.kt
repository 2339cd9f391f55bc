/*
 * Closed set of singleton app errors; as Throwables they can be thrown and matched exhaustively.
 */
package kz.evtedor.onlook.common

sealed class AppErrors : Throwable() {
    object UnknownError: AppErrors()
    object WrongInviteCodeError: AppErrors()
    object WrongNameError: AppErrors()
    object EmptyPartyName: AppErrors()
    object PartyNotFoundError: AppErrors()
}
