package org.fendato.covid

/**
 * Addresses of the search services. Each can be pointed at another machine with a system
 * property: -Dportal.url=<url> and -Dcovid19.url=<url>.
 */
object ServerUrls {
  def PORTAL: String = System.getProperty("portal.url", "https://pesquisa.bvsalud.org/portal/")
  def COVID19: String = System.getProperty("covid19.url",
    "https://search.bvsalud.org/global-literature-on-novel-coronavirus-2019-ncov/")
}
