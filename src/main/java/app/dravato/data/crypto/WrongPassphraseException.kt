package app.dravato.data.crypto

/** Thrown when the passphrase cannot unwrap the data key (wrong passphrase or corrupted envelope). */
class WrongPassphraseException : Exception("passphrase did not unwrap the DEK")
