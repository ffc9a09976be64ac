M/d.pak
6/2.s
