#!/usr/bin/env bash
# Prepara a máquina (Debian, como root; pode rodar de novo): o CUPS com o cups-pdf faz o papel
# das impressoras do caixa, e o Xvfb o da tela (Robot e diálogos JOptionPane).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
pacotes="cups cups-bsd cups-client printer-driver-cups-pdf xvfb xauth gcc"
if ! dpkg -s $pacotes >/dev/null 2>&1; then
	apt-get update -qq
	apt-get install -y -qq $pacotes >/dev/null
fi
# Sem systemd nestas máquinas: o cupsd sobe à mão
if ! lpstat -r 2>/dev/null | grep -q "scheduler is running"; then
	cupsd
	for i in $(seq 1 30); do lpstat -r 2>/dev/null | grep -q "scheduler is running" && break; sleep 1; done
fi
# Uma fila com "pdf" no nome e outra sem, para os dois caminhos de imprimir()
for fila in PDF Recibo; do
	lpstat -p "$fila" >/dev/null 2>&1 || lpadmin -p "$fila" -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
done
lpstat -p
grep -E '^Out ' /etc/cups/cups-pdf.conf || echo "Out \${HOME}/PDF (padrão do cups-pdf)"
