__NSDECL__
(: removes the version information (revision mark and label) from the current documents :)
update for $x in collection("SyneNia")/__DOCTYPE__
where $x/@revision or $x/@checkpoint
do delete ($x/@revision, $x/@checkpoint)
