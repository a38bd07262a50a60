__NSDECL__
update for $x in (collection("v.SyneNia")/__DOCTYPE__, collection("SyneNia")/__DOCTYPE__)
where $x/@checkpoint = "__CHECKPOINT__"
do delete $x/@checkpoint
