__NSDECL__
update for $x in collection("SyneNia")/__DOCTYPE__
where $x/cs:key = "__KEY__"
do insert attribute checkpoint { "__CHECKPOINT__" } into $x
