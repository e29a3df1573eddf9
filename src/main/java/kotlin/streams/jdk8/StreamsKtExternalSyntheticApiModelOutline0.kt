package kotlin.streams.jdk8

import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

// GENERATED! Do not edit it.
object StreamsKtExternalSyntheticApiModelOutline0 {
  @JvmStatic
  fun doNothing() = Unit

  @JvmStatic
  fun lookupCtor(lookup: `ClassValueCtorCache$cache$1`, clz: Class<*>): Any? {
    return lookup[clz]
  }

  @JvmStatic
  fun noSuchFile(path: String): NoSuchFileException = NoSuchFileException(path)
  @JvmStatic
  fun newCompletableFuture(): CompletableFuture<Any?> = CompletableFuture<Any?>()

  @JvmStatic
  fun pathToFile(path: Path): File {
    return path.toFile()
  }

  @JvmStatic
  fun uncheckedIoException(message: String?, cause: IOException?): UncheckedIOException {
    return UncheckedIOException(message, cause)
  }
}
