collection("ino:collection")/tsd:collection[@name = "SyneNia"]
