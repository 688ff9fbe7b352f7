// Cloud code of the local Parse backend (stubs/backend).
'use strict';

// Called by the app after a successful download (DownloadService): params {"id": <Movie objectId>}.
// Increments Movie.downloads with the master key (the class is read-only for clients) and
// returns the new count as an integer.
Parse.Cloud.define('incrementMovieDownloads', async request => {
  const id = request.params && request.params.id;
  if (typeof id !== 'string' || id.length === 0) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'incrementMovieDownloads needs {"id": <Movie objectId>}');
  }
  const movie = new Parse.Object('Movie');
  movie.id = id;
  movie.increment('downloads', 1);
  // An unknown id fails here with OBJECT_NOT_FOUND (101).
  await movie.save(null, { useMasterKey: true });
  return Math.trunc(Number(movie.get('downloads')));
});
