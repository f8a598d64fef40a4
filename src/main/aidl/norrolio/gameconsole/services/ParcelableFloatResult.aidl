package norrolio.gameconsole.services;

parcelable ParcelableFloatResult;
