package org.fendato.covid

import org.mongodb.scala.Observable

import scala.concurrent.Await
import scala.concurrent.duration.Duration

object MongoHelpers {
  implicit class ObservableResults[T](observable: Observable[T]) {
    // Waits until the observable completes and returns what it emitted
    def results(): Seq[T] = Await.result(observable.toFuture(), Duration.Inf)
  }
}
