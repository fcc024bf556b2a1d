/**
 * To export a package, i.e. make it publicly available outside of the library,
 * it has to be added here.
 */
module mslinks {
	// Only these four packages are visible to modules reading mslinks.
	exports mslinks;
	exports io;
	exports mslinks.data;
	exports mslinks.extra;
}
