package app.dravato.data.backend

/** Exception carrying a [BackendError]. */
class BackendException(val error: BackendError) : Exception(error.toString())
