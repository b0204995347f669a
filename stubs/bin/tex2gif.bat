#!/bin/bash
# Stands in for tex2gif.bat, the Windows script util.LaTeXtoImage runs as: tex2gif.bat <dir> <base> <scale> <res>.
# Typesets <dir>/<base>.tex with latex and writes the page, cropped, as <dir>/<base>.gif with dvipng
# (a PNG image, as LaTeXtoImage's callers expect), magnified by <scale> at <res> dpi; then removes the
# other files it made. Needs Debian's texlive-latex-base and dvipng.
cd "$1" || exit 1
if ! latex -interaction=nonstopmode "$2.tex" > /dev/null; then
	tail -20 "$2.log"
else
	dvipng -q -T tight -D "$4" -x "$(awk "BEGIN { print int($3 * 1000) }")" -o "$2.gif" "$2.dvi" > /dev/null
fi
rm -f "$2.aux" "$2.log" "$2.dvi"
