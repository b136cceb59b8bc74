package nl.zendefen.mms.gpsworker;

public final class R
{
  private R() {} // restrict construction of R class!
}
